/*
 * Binds the editor row layout, an EditText and two TextViews under a LinearLayout root. inflate
 * creates the tree, optionally adds it to parent, then calls bind, which finds the three children
 * by id and throws a NullPointerException naming the first one it cannot find. Because the
 * constructor is private, every instance comes from bind and has all three views set.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class EditorRowBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final EditText editText;

    public final TextView textView1;

    public final TextView textView2;

    private EditorRowBinding(
            LinearLayout rootView,
            EditText editText,
            TextView textView1,
            TextView textView2
    ) {
        this.rootView = rootView;
        this.editText = editText;
        this.textView1 = textView1;
        this.textView2 = textView2;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static EditorRowBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is false so the inflated root is returned; attaching happens below and
        // needs parent to be non-null.
        View root = inflater.inflate(Layouts.editor_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EditorRowBinding bind(View rootView) {
        int id;
        // Checked in the order editor_input, primary_text, secondary_text; id tracks the current
        // lookup for the error message.
        id = Ids.editor_input;
        EditText editText = ViewBindings.findChildViewById(rootView, id);
        if (editText != null) {
            id = Ids.primary_text;
            TextView textView1 = ViewBindings.findChildViewById(rootView, id);
            if (textView1 != null) {
                id = Ids.secondary_text;
                TextView textView2 = ViewBindings.findChildViewById(rootView, id);
                if (textView2 != null) {
                    return new EditorRowBinding((LinearLayout) rootView, editText, textView1, textView2);
                }
            }
        }
        // Only the first absent view is named, because the nested ifs stop at the first null.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
