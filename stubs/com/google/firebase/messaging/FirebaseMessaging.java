// Stands in for Firebase Cloud Messaging (the push token service). The served firebase-messaging needs
// play-services-basement 17+, which clashes with the 8.4.0 Google Analytics v4 needs, and FCM can't be
// reached here: the push service is not rebuilt. Asking for the token succeeds with a token this
// stand-in makes itself, one per app process as FCM gives one per app instance; no server is called.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token, null);
    }
}
