/*
 * Connects the Flutter method channel "PianoPlugin" to a native login screen. "login" and "signup"
 * each store the pending Result and start PianoActivity for a result with REQUEST_LOGIN; signup
 * also sets the "isSignUp" extra. Outside code later calls completeLogin, which reads the access
 * and refresh tokens from the private preferences file FILE_PIANO_TOKEN and answers the stored
 * Result with them. The channel and the instance are static, so the most recent registration or
 * construction replaces the earlier one.
 */
package com.sollario.feedapp.piano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.sollario.feedapp.PianoActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class PianoPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * Holds the Result of the latest login or signup request until completeLogin answers it. A new
     * request overwrites an unanswered one.
     */
    protected MethodChannel.Result mCachedResult;
    private static PianoPlugin sInstance;
    private static MethodChannel channel;
    public Activity appCompatActivity;

    /**
     * The same request code is used for both login and signup, so the activity's result handler
     * must match this value.
     */
    public static final int REQUEST_LOGIN = 54321;
    public static final String CHANNEL_NAME = "PianoPlugin";
    public static final String FILE_PIANO_TOKEN = "pianoToken";
    public static final String PARCEL_TOKEN_ACCESS = "accessToken";
    public static final String PARCEL_TOKEN_REFRESH = "refreshToken";
    public static final String PARCEL_TOKEN_EXPIRES = "expiresIn";

    public PianoPlugin(Activity activity) {
        this.appCompatActivity = activity;
        sInstance = this;
    }

    /**
     * Uses the older registrar path and builds a new instance, which the constructor also stores
     * in sInstance before the assignment here repeats it.
     */
    public static void registerWith(PluginRegistry.Registrar registrar, Activity activity) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        sInstance = new PianoPlugin(activity);
        channel.setMethodCallHandler(sInstance);
    }

    public static PianoPlugin getInstance() {
        return sInstance;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        try {
            // A method name other than "login" or "signup" matches no case and gets no reply on
            // result.
            switch (call.method) {
                case "login":
                    handleLoginRequest(call, result);
                    break;
                case "signup":
                    handleSignUpRequest(call, result);
                    break;
            }
        } catch (Throwable t){ t.printStackTrace(); result.error("IOException encountered", call.method, t); }
    }

    protected void handleSignUpRequest(MethodCall call, Result result) {
        try {
            mCachedResult = result;
            Intent intent = new Intent(appCompatActivity, PianoActivity.class);
            intent.putExtra("isSignUp", true);
            appCompatActivity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (Throwable t){ t.printStackTrace(); }
    }

    protected void handleLoginRequest(MethodCall call, Result result) {
        try {
            mCachedResult = result;
            Intent intent = new Intent(appCompatActivity, PianoActivity.class);
            appCompatActivity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (Throwable t){ t.printStackTrace(); }
    }

    /**
     * Does nothing unless a login or signup request is pending. Missing preference keys yield "",
     * so Flutter receives empty strings rather than nulls.
     */
    public void completeLogin(){
        try {
            if(mCachedResult!=null){
                SharedPreferences sharedPreferences = appCompatActivity.getSharedPreferences(FILE_PIANO_TOKEN, Context.MODE_PRIVATE);
                Map<String, String> returnParams = new HashMap<>();
                returnParams.put(PARCEL_TOKEN_ACCESS, sharedPreferences.getString(PARCEL_TOKEN_ACCESS, ""));
                returnParams.put(PARCEL_TOKEN_REFRESH, sharedPreferences.getString(PARCEL_TOKEN_REFRESH, ""));
                mCachedResult.success(returnParams);
            }
        } catch (Throwable t){ t.printStackTrace(); }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        try {
            // This path reuses the activity that was given to the constructor and replaces the
            // static channel with one bound to the engine's messenger.
            channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
            channel.setMethodCallHandler(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is cleared; the static channel field still refers to the detached
        // channel.
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
    }
}
