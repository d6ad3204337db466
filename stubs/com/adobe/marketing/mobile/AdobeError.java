// Replacement for the Adobe Mobile SDK's AdobeError (com.adobe.marketing.mobile, not served).
package com.adobe.marketing.mobile;

public enum AdobeError {
    EXTENSION_NOT_INITIALIZED
}
