// Replacement for the Adobe Mobile SDK's Campaign extension (com.adobe.marketing.mobile, not served):
// registering it lets MobileCore handle its events.
package com.adobe.marketing.mobile;

public class Campaign {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Campaign");
    }
}
