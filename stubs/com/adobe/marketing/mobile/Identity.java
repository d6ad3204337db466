// Replacement for the Adobe Mobile SDK's Identity extension (com.adobe.marketing.mobile, not served).
// Adobe's identity service is not rebuilt: the visitor id (MCMID) is made here, once per process.
package com.adobe.marketing.mobile;

import android.net.Uri;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Identity {
    private static String visitorId;

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Identity");
    }

    /** Hands back url with the visitor's adobe_mc parameter, or fails while Identity is not started. */
    public static void appendVisitorInfoForURL(String url, AdobeCallbackWithError<String> callback) {
        if (!MobileCore.ready("Identity")) {
            callback.fail(AdobeError.EXTENSION_NOT_INITIALIZED);
            return;
        }
        if (visitorId == null) {
            visitorId = String.format("%038d", new BigInteger(126, new SecureRandom()));
        }
        String adobeMc = "MCMID=" + visitorId + "|TS=" + System.currentTimeMillis() / 1000;
        callback.call(Uri.parse(url).buildUpon().appendQueryParameter("adobe_mc", adobeMc).build().toString());
    }
}
