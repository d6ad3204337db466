// Stand-in for the Piano ID sign-in service (io.piano.android:id, not served by any registry). No sign-in
// server or login screen is rebuilt: signIn hands back at once a token for a stand-in user, an unsigned
// JWT whose claims (iss, exp, email_confirmation_required: true after sign-up) the tree's TokenData reads.
package io.piano.android.id;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class PianoId {
    public static final String WIDGET_LOGIN = "login";
    public static final String WIDGET_REGISTER = "register";
    private static final long EXPIRES_IN = 3600;

    private PianoId() {
    }

    public static PianoIdToken signIn(String widget) {
        long exp = System.currentTimeMillis() / 1000 + EXPIRES_IN;
        String claims = "{\"iss\":\"piano-id-stand-in\",\"sub\":\"" + UUID.randomUUID() + "\",\"exp\":" + exp
                + ",\"email_confirmation_required\":" + WIDGET_REGISTER.equals(widget) + "}";
        String accessToken = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims) + ".";
        return new PianoIdToken(accessToken, UUID.randomUUID().toString());
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
