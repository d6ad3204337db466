/*
 * Declares the sharing and e-mail entry points. Each overload adds an optional body text, chooser
 * title or image Uri, and URL masking is switched on and configured through its own two methods.
 */
package com.sollario.reader_sdk.component.sharing;

import android.content.Context;
import android.net.Uri;

/**
 * Sends links and e-mails through the system chooser (PSSharingManager).
 */
public interface ISharingManager {
    void enableUrlMasking(boolean enabled);
    void setUrlMask(String urlMask);
    void email(Context context, String to, String subject, String body);
    void email(Context context, String to, String subject, String body, String chooserDialogTitle);
    void share(Context context, String subject, String url);
    void share(Context context, String subject, String text, String url);
    void share(Context context, String subject, String text, String url, Uri image);
    void share(Context context, String subject, String text, String url, String chooserDialogTitle);
    void share(Context context, String subject, String text, String url, String chooserDialogTitle, Uri image);
}
