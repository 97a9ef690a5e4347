// Stands in for firebase-common's FirebaseApp: initializeApp(context, options, name) makes the named app,
// get(Class) hands out the app's components (here only its FirebaseMessaging). The push service cannot be
// reached from here, so the messaging part is the local stand-in in com.google.firebase.messaging.
package com.google.firebase;

import android.content.Context;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseApp {
    private final FirebaseMessaging messaging;

    private FirebaseApp(Context context, FirebaseOptions options) {
        messaging = new FirebaseMessaging(context, options.applicationId, options.gcmSenderId);
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        return new FirebaseApp(context.getApplicationContext(), options);
    }

    public <T> T get(Class<T> type) {
        return type.cast(messaging);
    }
}
