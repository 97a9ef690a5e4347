/*
 * Binds the header layout, whose root is a RelativeLayout with two required text views. The single
 * inflate overload builds the tree from Layouts.header and passes it to bind. bind casts the root
 * and finds both text views, or throws naming the missing id.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class HeaderBinding implements ViewBinding {
    private final RelativeLayout rootView;

    /**
     * The same object as the root returned by getRoot, exposed as a public field.
     */
    public final RelativeLayout rootView2;

    public final TextView titleText;

    public final TextView subtitleText;

    private HeaderBinding(RelativeLayout rootView, RelativeLayout rootView2,
            TextView titleText, TextView subtitleText) {
        this.rootView = rootView;
        this.rootView2 = rootView2;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static HeaderBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params; attaching is done by the addView below, which
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(Layouts.header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static HeaderBinding bind(View rootView) {
        // Each lookup records its id first, so a missing view is reported by name below.
        int id;
        missingId: {
            // The root is cast rather than looked up. This cast runs before any lookup, so a
            // non-RelativeLayout root throws ClassCastException before either text view is
            // checked.
            RelativeLayout rootView2 = (RelativeLayout) rootView;

            id = Ids.headerTitleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = Ids.headerSubtitleText;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            // The same view is passed twice, filling both the private root and rootView2.
            return new HeaderBinding(rootView2, rootView2, titleText, subtitleText);
        }
        // id holds whichever text-view lookup returned null. If only the subtitle is missing, the
        // message names Ids.headerSubtitleText.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
