// Stands in for Firebase Cloud Messaging (the push token service). The served firebase-messaging needs
// play-services-basement 17+, which clashes with the 8.4.0 Google Analytics v4 needs, and FCM can't be
// reached here: asking for the token fails as it does with no push service.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
