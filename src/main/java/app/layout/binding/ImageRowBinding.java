/*
 * Binds the image row layout, a LinearLayout root holding an icon, three panels and four labels,
 * all required. The single inflate overload builds the tree from Layouts.imageRow and passes it to
 * bind. bind finds the eight children in declaration order and returns a binding only when every
 * one is present. Otherwise it throws a NullPointerException naming the first missing id.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class ImageRowBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Never null in a built binding, because the constructor runs only after each lookup in bind
     * has succeeded.
     */
    public final ImageView iconImage;

    public final LinearLayout firstPanel;

    /**
     * Filled from Ids.infoLayout, which DetailBinding binds to its thirdPanel.
     */
    public final LinearLayout secondPanel;

    public final LinearLayout thirdPanel;

    /**
     * Filled from Ids.titleLabel. label3 uses Ids.detailLabel and label4 uses Ids.footerLabel, and
     * DetailBinding binds all three ids too, so the field names do not mirror the ids.
     */
    public final TextView label1;

    public final TextView label2;

    public final TextView label3;

    public final TextView label4;

    /**
     * Only bind calls this constructor. The three LinearLayouts and four TextViews must be passed
     * in exactly this order, because a swap between same-typed arguments would still compile.
     */
    private ImageRowBinding(LinearLayout rootView, ImageView iconImage,
            LinearLayout firstPanel, LinearLayout secondPanel,
            LinearLayout thirdPanel, TextView label1, TextView label2,
            TextView label3, TextView label4) {
        this.rootView = rootView;
        this.iconImage = iconImage;
        this.firstPanel = firstPanel;
        this.secondPanel = secondPanel;
        this.thirdPanel = thirdPanel;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ImageRowBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is passed only for layout params. The explicit addView below performs the
        // attach and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(Layouts.imageRow, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups go through ViewBindings.findChildViewById, which searches the children of rootView
     * and never matches rootView itself.
     */
    public static ImageRowBinding bind(View rootView) {
        // Each lookup records its id first, so a missing view is reported by name below.
        int id;
        missingId: {
            id = Ids.iconImage;
            ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
            if (iconImage == null) {
                break missingId;
            }

            id = Ids.imageRowFirstPanel;
            LinearLayout firstPanel = ViewBindings.findChildViewById(rootView, id);
            if (firstPanel == null) {
                break missingId;
            }

            id = Ids.infoLayout;
            LinearLayout secondPanel = ViewBindings.findChildViewById(rootView, id);
            if (secondPanel == null) {
                break missingId;
            }

            id = Ids.imageRowThirdPanel;
            LinearLayout thirdPanel = ViewBindings.findChildViewById(rootView, id);
            if (thirdPanel == null) {
                break missingId;
            }

            id = Ids.titleLabel;
            TextView label1 = ViewBindings.findChildViewById(rootView, id);
            if (label1 == null) {
                break missingId;
            }

            id = Ids.imageRowSecondLabel;
            TextView label2 = ViewBindings.findChildViewById(rootView, id);
            if (label2 == null) {
                break missingId;
            }

            id = Ids.detailLabel;
            TextView label3 = ViewBindings.findChildViewById(rootView, id);
            if (label3 == null) {
                break missingId;
            }

            id = Ids.footerLabel;
            TextView label4 = ViewBindings.findChildViewById(rootView, id);
            if (label4 == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the top view is not a LinearLayout, and
            // it runs only after all eight lookups succeed.
            return new ImageRowBinding((LinearLayout) rootView, iconImage, firstPanel, secondPanel,
                thirdPanel, label1, label2, label3, label4);
        }
        // Reached only through a break, with id set by the failed lookup. For example, if the icon
        // and all three panels are found but Ids.titleLabel is absent, the message reports that
        // id, and the three later label lookups are skipped.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
