/*
 * Binds the grid page layout: two buttons, a GridView, an inner LinearLayout and two TextViews,
 * with the LinearLayout root also exposed as layout2. inflate builds the tree, attaches it to
 * parent only when asked, and calls bind. bind looks up the children in a fixed order and throws a
 * NullPointerException naming the first missing id. The private constructor stores the references,
 * and getRoot returns the same object as layout2.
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

public final class GridPageBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button button1;

    public final Button button2;

    public final GridView gridView;

    /**
     * Looked up from inner_layout, so it is a child of the root and never the root itself.
     */
    public final LinearLayout layout1;

    /**
     * Not looked up by id: bind sets it to the root view, so layout2 and getRoot() always refer to
     * the same LinearLayout.
     */
    public final LinearLayout layout2;

    public final TextView textView1;

    public final TextView textView2;

    private GridPageBinding(
            LinearLayout rootView,
            Button button1,
            Button button2,
            GridView gridView,
            LinearLayout layout1,
            LinearLayout layout2,
            TextView textView1,
            TextView textView2
    ) {
        this.rootView = rootView;
        this.button1 = button1;
        this.button2 = button2;
        this.gridView = gridView;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.textView1 = textView1;
        this.textView2 = textView2;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Calls the three-argument form with a null parent and no attaching, so the caller adds the
     * returned root to a container later.
     */
    public static GridPageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static GridPageBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated with attachToRoot false, so root is the layout's own top view; a null parent
        // together with attachToParent true would make addView throw.
        View root = inflater.inflate(Layouts.grid_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static GridPageBinding bind(View rootView) {
        int id;
        // Lookups run grid_button1, grid_button2, grid_view, inner_layout, primary_text,
        // grid_text, and id follows along for the error message.
        id = Ids.grid_button1;
        Button button1 = ViewBindings.findChildViewById(rootView, id);
        if (button1 != null) {
            id = Ids.grid_button2;
            Button button2 = ViewBindings.findChildViewById(rootView, id);
            if (button2 != null) {
                id = Ids.grid_view;
                GridView gridView = ViewBindings.findChildViewById(rootView, id);
                if (gridView != null) {
                    id = Ids.inner_layout;
                    LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
                    if (layout1 != null) {
                        // The cast happens before the two text lookups, so a root that is not a
                        // LinearLayout throws ClassCastException here even when primary_text or
                        // grid_text is also missing.
                        LinearLayout layout2 = (LinearLayout) rootView;
                        id = Ids.primary_text;
                        TextView textView1 = ViewBindings.findChildViewById(rootView, id);
                        if (textView1 != null) {
                            id = Ids.grid_text;
                            TextView textView2 = ViewBindings.findChildViewById(rootView, id);
                            if (textView2 != null) {
                                // layout2 fills both the rootView and layout2 parameters.
                                return new GridPageBinding(
                                        layout2,
                                        button1,
                                        button2,
                                        gridView,
                                        layout1,
                                        layout2,
                                        textView1,
                                        textView2
                                );
                            }
                        }
                    }
                }
            }
        }
        // Example: if primary_text is present but grid_text is not, id equals grid_text here and
        // the message names that resource.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
