/*
 * Drives MainActivity's engine through FeedHost to check two flows that answer Dart only after
 * another screen has returned. The consent test sends initialiseAndShow on UserConsentPlugin and
 * clicks the button on the started PreferenceCenterActivity. It hands that screen's result back to
 * the host and then expects the pending reply to become success and the stored consent to read 1.
 * It then checks privacySettings with and without a domainId. The PianoPlugin tests check the
 * extras of the started login screen, compare the tokens in the reply with those kept in the
 * pianoToken preferences, and expect empty tokens when the login is cancelled.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;

import com.onetrust.otpublisherssdk.PreferenceCenterActivity;
import com.sollario.feedapp.oneTrustUserConsent.UserConsentPlugin;
import com.squareup.moshi.Moshi;

import io.flutter.embedding.android.FlutterActivity;
import io.piano.android.id.models.TokenData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import tools.FeedHost;

/** Consent (preference centre, answered through MainActivity 11111) and Piano login (54321). */
@RunWith(RobolectricTestRunner.class)
public class FeedConsentPianoTest {

    /**
     * Builds the argument map that both consent calls take; a HashMap is used because Map.of
     * rejects null values, and the last privacySettings call passes a null domainId.
     */
    private static Map<String, Object> domain(String url, String id) {
        Map<String, Object> m = new HashMap<>();
        m.put("domainURL", url);
        m.put("domainId", id);
        return m;
    }

    @Test
    public void consentPreferenceCentreResultReachesDart() throws Exception {
        FlutterActivity main = FeedHost.start();
        // The plugin is attached through FeedHost.configChange before the first UserConsentPlugin
        // call is sent on its channel.
        FeedHost.configChange(main, new UserConsentPlugin());
        FeedHost.Reply reply = FeedHost.send(main, "UserConsentPlugin", "initialiseAndShow", domain("cdn.example.test", "dom-1"));
        // The call stays unanswered while the preference centre is open, and the same reply object
        // is checked again once the result is delivered.
        assertEquals("no reply", reply.kind);
        Activity centre = FeedHost.top(main);
        assertTrue(centre instanceof PreferenceCenterActivity);
        // The first child of the content root holds the centre's screen, and the button checked
        // below is that screen's third child.
        ViewGroup screen = (ViewGroup) ((ViewGroup) centre.findViewById(android.R.id.content)).getChildAt(0);
        Button allowAll = (Button) screen.getChildAt(2);
        assertEquals("Allow all", allowAll.getText().toString());
        allowAll.performClick();
        assertTrue(centre.isFinishing());
        // Robolectric does not hand a finished screen's result back to its starter by itself, so
        // it is delivered by hand using the centre's own start intent; idling the main looper then
        // runs any work posted to answer Dart.
        shadowOf(main).receiveResult(centre.getIntent(), shadowOf(centre).getResultCode(), shadowOf(centre).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", reply.kind);
        // Mode 0 is MODE_PRIVATE; the default of -1 makes a missing key fail the check instead of
        // passing for a stored value.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("OTPublishersSDK", 0).getInt("consent", -1));

        // privacySettings opens the choices straight away; without a domainId nothing opens and the call waits.
        FeedHost.send(main, "UserConsentPlugin", "privacySettings", domain("cdn.example.test", "dom-1"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("showPreferences", false));
        FeedHost.Reply missing = FeedHost.send(main, "UserConsentPlugin", "privacySettings", domain("cdn.example.test", null));
        // The earlier getNextStartedActivity took the first intent off the queue, so null here
        // means the call without a domainId started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("no reply", missing.kind);
    }

    @Test
    public void pianoLoginStoresTokensAndRepliesWithThem() throws Exception {
        FlutterActivity main = FeedHost.start();
        FeedHost.Reply reply = FeedHost.send(main, "PianoPlugin", "signup", null);
        // peek leaves the started intent on the queue for the FeedHost.top call that follows,
        // whereas the cancel test takes it off and answers it itself.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra("isSignUp", false));
        FeedHost.top(main);
        assertEquals("success", reply.kind);
        Map<?, ?> tokens = (Map<?, ?>) reply.value;
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pianoToken", 0);
        assertEquals(prefs.getString("accessToken", null), tokens.get("accessToken"));
        assertEquals(prefs.getString("refreshToken", null), tokens.get("refreshToken"));
        // The access token is a dot-separated string; its second segment is decoded as URL-safe
        // Base64 and parsed as JSON claims, so for a token a.b.c the claims come from b.
        String claims = new String(Base64.decode(((String) tokens.get("accessToken")).split("\\.")[1], Base64.URL_SAFE), "UTF-8");
        TokenData info = new Moshi.Builder().build().adapter(TokenData.class).fromJson(claims);
        assertTrue(info.getEmailConfirmationRequired());
        // The stored expiresIn must equal the exp claim read from the token itself.
        assertEquals(info.getExp(), prefs.getLong("expiresIn", 0));
    }

    @Test
    public void pianoCancelledLoginRepliesEmptyTokens() throws Exception {
        FlutterActivity main = FeedHost.start();
        FeedHost.Reply reply = FeedHost.send(main, "PianoPlugin", "login", null);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertFalse(started.hasExtra("isSignUp"));
        // A cancelled result with no data intent must still produce success, with both tokens as
        // empty strings, rather than an error or no reply.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("success {accessToken=, refreshToken=}", reply.toString());
    }
}
