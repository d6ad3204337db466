// Replacement for the Adobe Mobile SDK's Signal extension (com.adobe.marketing.mobile, not served):
// registering it lets MobileCore handle its events.
package com.adobe.marketing.mobile;

public class Signal {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Signal");
    }
}
