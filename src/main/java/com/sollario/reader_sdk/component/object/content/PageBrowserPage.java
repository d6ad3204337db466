package com.sollario.reader_sdk.component.object.content;

/**
 * A page browser thumbnail: the page's number, labels and the url of its image.
 */
public class PageBrowserPage {
    /**
     * Unlike the content types, this class is not Serializable.
     */
    public String name;
    public String displayName;
    public String url;
    public boolean isEncrypted;
    public int number;
    public long lastModified;
}
