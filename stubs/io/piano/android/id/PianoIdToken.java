// Stand-in for the Piano ID SDK's token (io.piano.android:id, not served): access and refresh tokens; the
// access token's claims are read with the tree's io.piano.android.id.models.TokenData adapter.
package io.piano.android.id;

import android.util.Base64;

import com.squareup.moshi.Moshi;

import io.piano.android.id.models.TokenData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PianoIdToken {
    public final String accessToken;
    public final String refreshToken;

    public PianoIdToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public TokenData getInfo() throws IOException {
        String payload = new String(Base64.decode(accessToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        return new Moshi.Builder().build().adapter(TokenData.class).fromJson(payload);
    }
}
