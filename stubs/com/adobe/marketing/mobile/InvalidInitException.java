// Replacement for the Adobe Mobile SDK's InvalidInitException (com.adobe.marketing.mobile, not served):
// an extension registered before MobileCore has the application.
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
    public InvalidInitException() {
        super("MobileCore.setApplication was not given an application");
    }
}
