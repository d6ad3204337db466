// Small working replacement for Mather Analytics' listener (com.matheranalytics, not served by any
// registry). Mather's collector is not rebuilt here: each tracked page view is written to the log
// (tag MatherListener) with the customer, market and app id it was built for.
package com.matheranalytics.listener.tracker;

import android.app.Activity;

import com.matheranalytics.listener.tracker.events.MPageView;

public class MListener {
    private final Builder config;

    private MListener(Builder config) {
        this.config = config;
    }

    public void track(MPageView pageView) {
        MLogger.log(config.logLevel, MLogger.LogLevel.DEBUG, "track " + config.customerId + "/" + config.marketId
                + " app " + config.appId + ": " + pageView);
    }

    public static class Builder {
        private final Activity activity;
        private final String customerId;
        private final String marketId;
        private MLogger.LogLevel logLevel = MLogger.LogLevel.ERROR;
        private String appId;
        private boolean activityTracking;

        public Builder(Activity activity, String customerId, String marketId) {
            this.activity = activity;
            this.customerId = customerId;
            this.marketId = marketId;
        }

        public Builder logLevel(MLogger.LogLevel level) {
            logLevel = level;
            return this;
        }

        public Builder appId(String id) {
            appId = id;
            return this;
        }

        public Builder enableActivityTracking(boolean enable) {
            activityTracking = enable;
            return this;
        }

        public MListener build() {
            MLogger.log(logLevel, MLogger.LogLevel.DEBUG, "listener " + customerId + "/" + marketId + " app " + appId
                    + (activityTracking && activity != null ? ", tracking " + activity.getLocalClassName() : ""));
            return new MListener(this);
        }
    }
}
