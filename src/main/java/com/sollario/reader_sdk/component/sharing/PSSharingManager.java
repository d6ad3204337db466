/*
 * Builds Android email and share intents and starts them through a system chooser, optionally
 * rewriting shared links through a URL mask. The shorter share and email overloads fill in empty
 * strings and delegate to the fullest forms, where an empty chooser title selects a string
 * resource. Every shared URL goes through maskUrl, which depends on the enableUrlMasking and
 * setUrlMask state. All failures are reported through ReaderManager.reportError, not thrown.
 */
package com.sollario.reader_sdk.component.sharing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.net.URL;

public class PSSharingManager implements ISharingManager {

    private static final String TAG = PSSharingManager.class.getSimpleName();

    /**
     * Masking stays off until enableUrlMasking(true) is called.
     */
    protected boolean isUrlMasked = false;
    /**
     * Once maskUrl has filled this from resources, the value is kept for later calls.
     */
    protected String urlMask = "";

    @Override
    public void enableUrlMasking(boolean enabled) {
        isUrlMasked = enabled;
    }

    @Override
    public void setUrlMask(String urlMask) {
        this.urlMask = urlMask;
    }

    @Override
    public void email(Context context, String to, String subject, String body) {
        try {
            // An empty title makes the five-argument email fall back to the email_via_title
            // resource.
            email(context, to, subject, body, "");
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void email(Context context, String to, String subject, String body, String chooserDialogTitle) {

        try {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; EXTRA_EMAIL
            // needs a String array, so the single recipient is wrapped.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            // A null title throws inside the try, so the error is reported and no chooser opens.
            if (!chooserDialogTitle.isEmpty()) {
                context.startActivity(Intent.createChooser(emailIntent, chooserDialogTitle));
            } else {
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_via_title)));
            }
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }


    }


    @Override
    public void share(Context context, String subject, String url) {
        try {
            // Both text and title are empty, so the shared text becomes the masked URL alone.
            share(context, subject, "", url, "");
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void share(Context context, String subject, String text, String url) {
        try {
            share(context, subject, text, url, "");
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void share(Context context, String subject, String text, String url, Uri image) {
        try {
            // Routes to the image overload with an empty title, so share_via_title is used.
            share(context, subject, text, url, "", image);
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }


    @Override
    public void share(Context context, String subject, String text, String url, String chooserDialogTitle) {

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Example: subject "S", text "T" and masked URL U give "S\nT\n \nU". With empty text
            // the result is only U and the subject goes only into EXTRA_SUBJECT; with an empty url
            // the text is left as given.
            if (!url.isEmpty()) {
                url = maskUrl(context, url);
                String extraText = "";
                if (!subject.isEmpty()) {
                    extraText = subject + "\n";
                }
                if (!text.isEmpty()) {
                    text = extraText + text + "\n \n" + url;
                } else {
                    text = url;
                }
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (!chooserDialogTitle.isEmpty()) {
                context.startActivity(Intent.createChooser(shareIntent, chooserDialogTitle));
            } else {
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via_title)));
            }
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void share(Context context, String subject, String text, String url, String chooserDialogTitle, Uri image) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (image != null) {
                // With an image the MIME type is image/jpeg and the URI goes into EXTRA_STREAM;
                // without one, plain text is sent.
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, image);
            } else {
                shareIntent.setType("text/plain");
            }
            // Grants the receiving app read access to the image's content URI, which it may not
            // otherwise be able to open.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (!url.isEmpty()) {
                url = maskUrl(context, url);
                String textPrefix = "";
                if (!subject.isEmpty()) {
                    textPrefix = subject + "\n\n";
                }
                if (!text.isEmpty()) {
                    // trim removes the "\n\n" added above, so subject "S", text "T" and URL U give
                    // "S\n\nT\n \nU". With an empty subject the text still starts with "\n\n".
                    text = textPrefix.trim() + "\n\n" + text + "\n \n" + url;
                } else {
                    text = textPrefix.trim() + "\n\n" + url;
                }


            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            // A failure to start the chooser is reported here, so it is logged apart from errors
            // raised while the intent is being built.
            try {
                if (!chooserDialogTitle.isEmpty()) {
                    context.startActivity(Intent.createChooser(shareIntent, chooserDialogTitle));
                } else {
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via_title)));
                }
            } catch (Throwable e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                ReaderManager.reportError(ex);
            }
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }


    protected String maskUrl(Context context, String url) {
        try {
            // With masking off, the url is returned unchanged.
            if (isUrlMasked) {
                //check if no url mask was set
                if (TextUtils.isEmpty(urlMask)) {
                    //check if one is set in the resources as an alternative
                    urlMask = context.getResources().getString(R.string.reader_share_urlmask);
                }

                // If both the field and the resource are empty, no masking happens.
                if (!TextUtils.isEmpty(urlMask)) {
                    //mask the given url
                    URL anonymUrl = new URL(url);
                    // Scheme, host, port and fragment are dropped. Example: mask "M" and a URL
                    // with path "/a/b" and query "p=1" give BASE_HTTPS + "M/a/b?p=1".
                    String path = PSEndpointManager.BASE_HTTPS + urlMask + anonymUrl.getPath();
                    //now check if the url has a query added
                    String query = anonymUrl.getQuery();
                    if (!TextUtils.isEmpty(query)) {
                        //add any query to the end
                        path += "?" + query;
                    }
                    // Not reached when new URL throws for a malformed url; that error is reported
                    // and the original url is returned.
                    url = path;
                }
            }
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
        return url;
    }
}
