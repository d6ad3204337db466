/*
 * Declares handing an object between screens: the passObjectVia methods put an object into a
 * Bundle or an Intent with an id and an optional key, and the obtainObjectFrom methods return an
 * Object from a Bundle or Intent, with or without a key.
 */
package com.sollario.reader_sdk.component.content;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hands objects between screens through bundles and intents (PSCourierManager).
 */
public interface ICourierManager {
    void passObjectViaBundle(Bundle bundle, Object object, String id);
    void passObjectViaBundle(Bundle bundle, Object object, String id, String key);
    void passObjectViaIntent(Intent intent, Object object, String id);
    void passObjectViaIntent(Intent intent, Object object, String id, String key);
    Object obtainObjectFromBundle(Bundle bundle);
    Object obtainObjectFromBundle(Bundle bundle, String key);
    Object obtainObjectFromIntent(Intent intent);
    Object obtainObjectFromIntent(Intent intent, String key);
}
