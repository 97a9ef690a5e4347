// Stands in for firebase-messaging's FirebaseMessaging (the push service cannot be reached from here): the
// token is made on this device for the app id and sender id, kept in SharedPreferences, and stays the same
// until deleteToken. The Task type is the real one from play-services-tasks.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    private final SharedPreferences store;
    private final String key;

    public FirebaseMessaging(Context context, String appId, String senderId) {
        store = context.getSharedPreferences("push_tokens", Context.MODE_PRIVATE);
        key = appId + "/" + senderId;
    }

    public synchronized Task<String> getToken() {
        String token = store.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString(key, token).apply();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        store.edit().remove(key).apply();
        return Tasks.forResult(null);
    }
}
