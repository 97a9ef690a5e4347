// Stands in for androidx.viewbinding.ViewBindings: a(root, id) = findChildViewById, null when absent.
package h0;

import android.view.View;
import androidx.viewbinding.ViewBindings;

public final class b_2 {
    public static View a(View rootView, int id) {
        return ViewBindings.findChildViewById(rootView, id);
    }
}
