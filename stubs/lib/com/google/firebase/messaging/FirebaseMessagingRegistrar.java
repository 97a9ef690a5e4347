// Registers the FirebaseMessaging stand-in with firebase-common's FirebaseApp (named in the manifest's
// ComponentDiscoveryService), keyed on the app's application id and sender id.
package com.google.firebase.messaging;

import android.content.Context;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import java.util.Collections;
import java.util.List;

public class FirebaseMessagingRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseMessaging.class)
            .add(Dependency.required(Context.class))
            .add(Dependency.required(FirebaseOptions.class))
            .factory(c -> new FirebaseMessaging(c.get(Context.class), c.get(FirebaseOptions.class).getApplicationId(),
                c.get(FirebaseOptions.class).getGcmSenderId()))
            .build());
    }
}
