// Small working replacement for the OneTrust publishers SDK (com.onetrust.otpublisherssdk, not served by
// any registry). OneTrust's consent servers are not rebuilt: initialising keeps the domain it is given,
// and the preference centre is PreferenceCenterActivity, which saves the user's choice here.
package com.onetrust.otpublisherssdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class OTPublishersSDK {
    static final String PREFS = "OTPublishersSDK";
    static final String EXTRA_PREFERENCES = "showPreferences";
    private final Context context;

    public OTPublishersSDK(Context context) {
        this.context = context;
    }

    public void initializeOneTrustPublishersSDK(String domainURL, String domainId) {
        prefs(context).edit().putString("domainURL", domainURL).putString("domainId", domainId).apply();
    }

    /** The preference centre screen: its banner (false) or straight to the consent choices (true). */
    public Intent loadPreferenceCenter(boolean showPreferences) {
        return new Intent(context, PreferenceCenterActivity.class).putExtra(EXTRA_PREFERENCES, showPreferences);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
