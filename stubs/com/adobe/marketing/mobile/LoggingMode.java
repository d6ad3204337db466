// Replacement for the Adobe Mobile SDK's log levels (com.adobe.marketing.mobile, not served), least verbose first.
package com.adobe.marketing.mobile;

public enum LoggingMode {
    ERROR, WARNING, DEBUG, VERBOSE
}
