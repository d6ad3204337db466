package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sollario.feedapp.piano.PianoPlugin;

import io.piano.android.id.PianoId;
import io.piano.android.id.PianoIdToken;
import io.piano.android.id.models.TokenData;

/**
 * Signs in (or signs up, by the isSignUp extra) with Piano ID, stores the tokens in prefs "pianoToken"
 * for PianoPlugin.completeLogin, and finishes; MainActivity gets the result (PianoPlugin.REQUEST_LOGIN).
 */
public class PianoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isSignUp = getIntent().getBooleanExtra("isSignUp", false);
        try {
            PianoIdToken token = PianoId.signIn(isSignUp ? PianoId.WIDGET_REGISTER : PianoId.WIDGET_LOGIN);
            TokenData info = token.getInfo();
            getSharedPreferences(PianoPlugin.FILE_PIANO_TOKEN, Context.MODE_PRIVATE).edit()
                    .putString(PianoPlugin.PARCEL_TOKEN_ACCESS, token.accessToken)
                    .putString(PianoPlugin.PARCEL_TOKEN_REFRESH, token.refreshToken)
                    .putLong(PianoPlugin.PARCEL_TOKEN_EXPIRES, info.getExp())
                    .apply();
            setResult(RESULT_OK);
        } catch (Exception e) {
            Log.e("PianoActivity", "Piano sign-in failed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
