/*
 * Holds the row layout's LinearLayout root and four required child views, each found once by id
 * and kept in a final field. Both inflate overloads build the view tree from Layouts.buttonRow and
 * pass it to bind. bind looks up the children in a fixed order. It returns a complete binding only
 * when every child is found, and otherwise throws with the name of the first missing id. bind can
 * also be called directly on a tree inflated elsewhere.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class ButtonRowBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * This field is never null, because the private constructor is reached only after bind has
     * found every child. Its view comes from Ids.rowActionButton, not from Ids.actionButton, which
     * other bindings use.
     */
    public final Button actionButton;

    public final LinearLayout leftPanel;

    public final LinearLayout rightPanel;

    public final TextView statusText;

    private ButtonRowBinding(LinearLayout rootView, Button actionButton,
            LinearLayout leftPanel, LinearLayout rightPanel,
            TextView statusText) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.statusText = statusText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ButtonRowBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and stays
        // detached.
        return inflate(inflater, null, false);
    }

    public static ButtonRowBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build matching layout params; attaching is
        // done by hand below. When attachToParent is true, parent must be non-null, because
        // addView is called on it.
        View root = inflater.inflate(Layouts.buttonRow, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ButtonRowBinding bind(View rootView) {
        // Each lookup records its id first, so a missing view is reported by name below.
        int id;
        missingId: {
            id = Ids.rowActionButton;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = Ids.leftPanel;
            LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
            if (leftPanel == null) {
                break missingId;
            }

            id = Ids.rightPanel;
            LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
            if (rightPanel == null) {
                break missingId;
            }

            id = Ids.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout; it runs only
            // after all four lookups have succeeded.
            return new ButtonRowBinding((LinearLayout) rootView, actionButton, leftPanel,
                rightPanel, statusText);
        }
        // Reached only through a break, with id holding the lookup that returned null. For
        // example, if rightPanel is absent, the message ends with the resource name of
        // Ids.rightPanel, and the statusText lookup never runs.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
