// Stands in for the push library's named app (FirebaseApp): p(context, options, name) = initializeApp,
// get(Class) hands out the app's components (here only its FirebaseMessaging). The push service cannot be
// reached from here, so the messaging part is the local stand-in in com.google.firebase.messaging.
package c2;

import android.content.Context;
import com.google.firebase.messaging.FirebaseMessaging;

public final class c_2 {
    public final String name;
    public final j_2 options;
    private final FirebaseMessaging messaging;

    private c_2(Context context, j_2 options, String name) {
        this.name = name;
        this.options = options;
        messaging = new FirebaseMessaging(context, options.appId, options.senderId);
    }

    public static c_2 p(Context context, j_2 options, String name) {
        return new c_2(context.getApplicationContext(), options, name);
    }

    public <T> T get(Class<T> type) {
        return type.cast(messaging);
    }
}
