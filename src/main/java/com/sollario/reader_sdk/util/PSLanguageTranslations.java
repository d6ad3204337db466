package com.sollario.reader_sdk.util;

/**
 * Texts the app may give in its own language to replace the reader's string resources. A field
 * left null keeps the resource text.
 */
public class PSLanguageTranslations {

    // Page browser
    public String pageBrowser;
    public String close;
    public String page;
    public String article;
    public String of;
    public String frontPage;
    public String backPage;
    public String firstArticle;
    public String lastArticle;

    private static PSLanguageTranslations sInstance;

    public String editionDownloadingMessage;
    public String dpsDescriptionBookmark;
    public String dpsDescriptionRemoveBookmark;
    public String dpsDescriptionShare;
    public String left;
    public String right;

    /**
     * Synchronized so two first callers can't make two instances. The one instance is shared, so a
     * field set once applies everywhere.
     */
    public static synchronized PSLanguageTranslations getInstance() {
        if (sInstance == null) {
            sInstance = new PSLanguageTranslations();
        }
        return sInstance;
    }
}
