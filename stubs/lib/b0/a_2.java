// Stands in for androidx.multidex.MultiDex: k(context) = install(context).
package b0;

import android.content.Context;
import androidx.multidex.MultiDex;

public final class a_2 {
    public static void k(Context context) {
        MultiDex.install(context);
    }
}
