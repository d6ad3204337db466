// Small working replacement for the Adobe Experience Platform Mobile SDK core (com.adobe.marketing.mobile,
// not served by any registry). Holds the app, log level, privacy status, app id and push id it is given and
// the extensions registered; what it is asked to track or collect is not sent to Adobe's servers (not
// rebuilt here) but written to the log (tag AdobeExperienceSDK) while the privacy status allows it.
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MobileCore {
    static final String TAG = "AdobeExperienceSDK";
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.UNKNOWN;
    private static final Set<String> extensions = new LinkedHashSet<>();
    private static boolean started;
    private static String appId;
    private static String pushIdentifier;

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
        privacyStatus = status;
        log(LoggingMode.DEBUG, "privacy status " + status);
    }

    /** Starts processing once the app is set; completion runs when started. */
    public static void start(AdobeCallback<Object> completion) {
        if (application == null) {
            log(LoggingMode.ERROR, "start: no application set");
            return;
        }
        started = true;
        log(LoggingMode.DEBUG, "started with extensions " + extensions);
        if (completion != null) {
            completion.call(null);
        }
    }

    public static void configureWithAppID(String id) {
        appId = id;
        log(LoggingMode.DEBUG, "configured with app id " + id);
    }

    public static void setPushIdentifier(String id) {
        pushIdentifier = id;
        log(LoggingMode.DEBUG, "push identifier " + id);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        dispatch("Analytics", "trackAction " + action + " " + contextData);
    }

    public static void trackState(String state, Map<String, String> contextData) {
        dispatch("Analytics", "trackState " + state + " " + contextData);
    }

    public static void collectPii(Map<String, String> data) {
        dispatch("Campaign", "collectPii " + data);
    }

    static void registerExtension(String name) throws InvalidInitException {
        if (application == null) {
            throw new InvalidInitException();
        }
        extensions.add(name);
    }

    /** True once started and configured with an app id, with the extension registered. */
    static boolean ready(String extension) {
        return started && appId != null && extensions.contains(extension);
    }

    private static void dispatch(String extension, String event) {
        if (privacyStatus == MobilePrivacyStatus.OPT_OUT) {
            log(LoggingMode.DEBUG, "dropped (opted out): " + event);
        } else if (!ready(extension)) {
            log(LoggingMode.WARNING, "dropped (" + extension + " not started): " + event);
        } else {
            log(LoggingMode.DEBUG, extension + ": " + event);
        }
    }

    static void log(LoggingMode level, String message) {
        if (level.ordinal() <= logLevel.ordinal()) {
            Log.println(level == LoggingMode.ERROR ? Log.ERROR : level == LoggingMode.WARNING ? Log.WARN : Log.DEBUG, TAG, message);
        }
    }
}
