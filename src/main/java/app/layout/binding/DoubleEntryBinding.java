/*
 * Binds the double entry layout: two EditTexts and two TextViews under a LinearLayout root.
 * inflate creates the tree from its layout resource, adds it to parent only on request, and hands
 * the root to bind. bind checks the four children in turn and builds the binding only when all
 * four exist; otherwise it throws a NullPointerException naming the first missing id. The fields
 * are final and public, so callers read the views directly after binding.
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

public final class DoubleEntryBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final EditText editText1;

    public final EditText editText2;

    public final TextView textView1;

    public final TextView textView2;

    private DoubleEntryBinding(
            LinearLayout rootView,
            EditText editText1,
            EditText editText2,
            TextView textView1,
            TextView textView2
    ) {
        this.rootView = rootView;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.textView1 = textView1;
        this.textView2 = textView2;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DoubleEntryBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated without attaching so that root is the layout's own LinearLayout; a true
        // attachToParent with a null parent fails at addView.
        View root = inflater.inflate(Layouts.double_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DoubleEntryBinding bind(View rootView) {
        int id;
        // Order of checks is first_entry_input, second_entry_input, primary_text, secondary_text;
        // that order decides which id the exception reports when several are absent.
        id = Ids.first_entry_input;
        EditText editText1 = ViewBindings.findChildViewById(rootView, id);
        if (editText1 != null) {
            id = Ids.second_entry_input;
            EditText editText2 = ViewBindings.findChildViewById(rootView, id);
            if (editText2 != null) {
                id = Ids.primary_text;
                TextView textView1 = ViewBindings.findChildViewById(rootView, id);
                if (textView1 != null) {
                    id = Ids.secondary_text;
                    TextView textView2 = ViewBindings.findChildViewById(rootView, id);
                    if (textView2 != null) {
                        // Reached only with all four views non-null; the root is cast to
                        // LinearLayout here, so a root of another type throws ClassCastException
                        // instead.
                        return new DoubleEntryBinding(
                                (LinearLayout) rootView,
                                editText1,
                                editText2,
                                textView1,
                                textView2
                        );
                    }
                }
            }
        }
        // Example: if both inputs exist but primary_text is absent, id equals primary_text when
        // control arrives here, and its resource name goes into the message.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
