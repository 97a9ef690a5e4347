/*
 * Binds the detail layout, a LinearLayout root with twenty-two required children: four buttons, an
 * icon, five panels, a scroll view and eleven labels. The inflate overloads create the tree from
 * Layouts.detail and hand it to bind. bind resolves each child by id in declaration order and
 * builds the binding only when all are present. Otherwise it throws and names the first missing
 * id. Every field is final and set once, so one instance stays tied to the single view tree it was
 * bound to.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class DetailBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Like every public field in this class, this one is never null, because the constructor is
     * called only from bind after each lookup has returned a view.
     */
    public final Button firstButton;

    public final Button secondButton;

    public final Button thirdButton;

    public final Button fourthButton;

    public final ImageView iconImage;

    /**
     * Filled from Ids.bodyLayout, not from an id named after the field. FormBinding binds the same
     * id to sectionTwo, so changing that id in the layouts affects both bindings.
     */
    public final LinearLayout firstPanel;

    public final LinearLayout secondPanel;

    /**
     * Filled from Ids.infoLayout, the same id that ImageRowBinding binds to its secondPanel.
     */
    public final LinearLayout thirdPanel;

    public final LinearLayout fourthPanel;

    public final LinearLayout fifthPanel;

    public final ScrollView scrollArea;

    /**
     * Filled from Ids.titleLabel, shared with ImageRowBinding.label1. Likewise, label4 comes from
     * Ids.detailLabel and label11 from Ids.footerLabel, and ImageRowBinding binds both of those
     * ids too.
     */
    public final TextView label1;

    public final TextView label2;

    public final TextView label3;

    public final TextView label4;

    public final TextView label5;

    public final TextView label6;

    public final TextView label7;

    public final TextView label8;

    public final TextView label9;

    public final TextView label10;

    public final TextView label11;

    /**
     * Private, so instances come only from bind, which supplies a non-null view for every
     * argument. The argument order must match the call in bind exactly: many parameters share a
     * type, so a swapped pair would still compile and silently bind the wrong view.
     */
    private DetailBinding(LinearLayout rootView, Button firstButton,
            Button secondButton, Button thirdButton, Button fourthButton,
            ImageView iconImage, LinearLayout firstPanel,
            LinearLayout secondPanel, LinearLayout thirdPanel,
            LinearLayout fourthPanel, LinearLayout fifthPanel,
            ScrollView scrollArea, TextView label1, TextView label2,
            TextView label3, TextView label4, TextView label5,
            TextView label6, TextView label7, TextView label8,
            TextView label9, TextView label10, TextView label11) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.iconImage = iconImage;
        this.firstPanel = firstPanel;
        this.secondPanel = secondPanel;
        this.thirdPanel = thirdPanel;
        this.fourthPanel = fourthPanel;
        this.fifthPanel = fifthPanel;
        this.scrollArea = scrollArea;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.label6 = label6;
        this.label7 = label7;
        this.label8 = label8;
        this.label9 = label9;
        this.label10 = label10;
        this.label11 = label11;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DetailBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, leaving the root detached and without layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    public static DetailBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent only guides layout-param creation here; attachToParent is applied by the
        // explicit addView below. That call needs a non-null parent whenever attachToParent is
        // true.
        View root = inflater.inflate(Layouts.detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Children are found with ViewBindings.findChildViewById, which searches the children of
     * rootView rather than rootView itself. The lookups run top to bottom and stop at the first
     * one that returns null.
     */
    public static DetailBinding bind(View rootView) {
        // Each lookup records its id first, so a missing view is reported by name below.
        int id;
        missingId: {
            id = Ids.detailFirstButton;
            Button firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = Ids.detailSecondButton;
            Button secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            id = Ids.detailThirdButton;
            Button thirdButton = ViewBindings.findChildViewById(rootView, id);
            if (thirdButton == null) {
                break missingId;
            }

            id = Ids.detailFourthButton;
            Button fourthButton = ViewBindings.findChildViewById(rootView, id);
            if (fourthButton == null) {
                break missingId;
            }

            id = Ids.detailIconImage;
            ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
            if (iconImage == null) {
                break missingId;
            }

            id = Ids.bodyLayout;
            LinearLayout firstPanel = ViewBindings.findChildViewById(rootView, id);
            if (firstPanel == null) {
                break missingId;
            }

            id = Ids.detailSecondPanel;
            LinearLayout secondPanel = ViewBindings.findChildViewById(rootView, id);
            if (secondPanel == null) {
                break missingId;
            }

            id = Ids.infoLayout;
            LinearLayout thirdPanel = ViewBindings.findChildViewById(rootView, id);
            if (thirdPanel == null) {
                break missingId;
            }

            id = Ids.detailFourthPanel;
            LinearLayout fourthPanel = ViewBindings.findChildViewById(rootView, id);
            if (fourthPanel == null) {
                break missingId;
            }

            id = Ids.detailFifthPanel;
            LinearLayout fifthPanel = ViewBindings.findChildViewById(rootView, id);
            if (fifthPanel == null) {
                break missingId;
            }

            id = Ids.detailScrollView;
            ScrollView scrollArea = ViewBindings.findChildViewById(rootView, id);
            if (scrollArea == null) {
                break missingId;
            }

            id = Ids.titleLabel;
            TextView label1 = ViewBindings.findChildViewById(rootView, id);
            if (label1 == null) {
                break missingId;
            }

            id = Ids.detailSecondLabel;
            TextView label2 = ViewBindings.findChildViewById(rootView, id);
            if (label2 == null) {
                break missingId;
            }

            id = Ids.detailThirdLabel;
            TextView label3 = ViewBindings.findChildViewById(rootView, id);
            if (label3 == null) {
                break missingId;
            }

            id = Ids.detailLabel;
            TextView label4 = ViewBindings.findChildViewById(rootView, id);
            if (label4 == null) {
                break missingId;
            }

            id = Ids.detailFifthLabel;
            TextView label5 = ViewBindings.findChildViewById(rootView, id);
            if (label5 == null) {
                break missingId;
            }

            id = Ids.detailSixthLabel;
            TextView label6 = ViewBindings.findChildViewById(rootView, id);
            if (label6 == null) {
                break missingId;
            }

            id = Ids.detailSeventhLabel;
            TextView label7 = ViewBindings.findChildViewById(rootView, id);
            if (label7 == null) {
                break missingId;
            }

            id = Ids.detailEighthLabel;
            TextView label8 = ViewBindings.findChildViewById(rootView, id);
            if (label8 == null) {
                break missingId;
            }

            id = Ids.detailNinthLabel;
            TextView label9 = ViewBindings.findChildViewById(rootView, id);
            if (label9 == null) {
                break missingId;
            }

            id = Ids.detailTenthLabel;
            TextView label10 = ViewBindings.findChildViewById(rootView, id);
            if (label10 == null) {
                break missingId;
            }

            id = Ids.footerLabel;
            TextView label11 = ViewBindings.findChildViewById(rootView, id);
            if (label11 == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the tree's top view is not a
            // LinearLayout. Because it sits after the lookups, a missing child is reported first.
            return new DetailBinding((LinearLayout) rootView, firstButton, secondButton,
                thirdButton, fourthButton, iconImage, firstPanel, secondPanel, thirdPanel,
                fourthPanel, fifthPanel, scrollArea, label1, label2, label3, label4, label5, label6,
                label7, label8, label9, label10, label11);
        }
        // Reached only after a break, with id still holding the failed lookup. For example, if the
        // first ten lookups succeed and Ids.detailScrollView is missing, the message reports that
        // id's resource name, and all eleven label lookups are skipped.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
