// Replacement for the Adobe Mobile SDK's privacy status (com.adobe.marketing.mobile, not served).
package com.adobe.marketing.mobile;

public enum MobilePrivacyStatus {
    OPT_IN, OPT_OUT, UNKNOWN
}
