// Replacement for the Adobe Mobile SDK's UserProfile extension (com.adobe.marketing.mobile, not served):
// registering it lets MobileCore handle its events.
package com.adobe.marketing.mobile;

public class UserProfile {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("UserProfile");
    }
}
