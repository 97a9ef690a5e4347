/*
 * Binds the grid panel layout, a LinearLayout root holding a button, a GridView, a content
 * LinearLayout and a title text view, all required. The inflate overloads create the tree from
 * Layouts.gridPanel and call bind. bind finds the four children in order and returns a binding
 * only if all exist, or throws naming the first missing id.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class GridPanelBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Never null, because bind builds the object only after every lookup succeeds. It is filled
     * from Ids.actionButton, the same id WebPageBinding2 binds to its firstButton.
     */
    public final Button actionButton;

    public final GridView gridView;

    /**
     * Filled from Ids.contentLayout, an id also bound by FormBinding.sectionOne and
     * WebPageBinding2.firstPanel.
     */
    public final LinearLayout contentLayout;

    public final TextView titleText;

    private GridPanelBinding(LinearLayout rootView, Button actionButton,
            GridView gridView, LinearLayout contentLayout,
            TextView titleText) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.gridView = gridView;
        this.contentLayout = contentLayout;
        this.titleText = titleText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static GridPanelBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root stays detached and without container layout params.
        return inflate(inflater, null, false);
    }

    public static GridPanelBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent only shapes layout params; attachToParent is handled by the addView below,
        // which needs a non-null parent when it is true.
        View root = inflater.inflate(Layouts.gridPanel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static GridPanelBinding bind(View rootView) {
        // Each lookup records its id first, so a missing view is reported by name below.
        int id;
        missingId: {
            id = Ids.actionButton;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = Ids.gridView;
            GridView gridView = ViewBindings.findChildViewById(rootView, id);
            if (gridView == null) {
                break missingId;
            }

            id = Ids.contentLayout;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = Ids.gridTitleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the top view is not a LinearLayout; it
            // runs only after all four children are found.
            return new GridPanelBinding((LinearLayout) rootView, actionButton, gridView,
                contentLayout, titleText);
        }
        // Reached only through a break, so id holds the failed lookup. If only Ids.gridTitleText
        // is missing, the other three lookups have already succeeded and the message names that
        // id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
