package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * The reader's configuration as served by the content server (ConfigParser): reading direction,
 * screenshots, page labels, the reader's view (settings, nav bars) and the page browser, and where the
 * config came from (url or local content folder).
 */
public class PSConfig implements Serializable {

    public boolean rightToLeft;
    /**
     * Screenshots stay allowed unless the config turns them off; the other flags default to false.
     */
    public boolean allowScreenshots = true;
    public boolean usePageDisplayName;
    public boolean useSectionPageNumbering;

    /**
     * Both views start non-null with default settings, so a config that omits them still has
     * usable values.
     */
    public PSConfigGenericReader reader = new PSConfigGenericReader();
    public PSConfigGenericView pageBrowser = new PSConfigGenericView();

    /**
     * The source is either url or contentDir; neither is set by construction.
     */
    private String url;
    private String contentDir;

    public PSConfigGenericReader getReader() { return reader; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getContentDir() { return contentDir; }
    public void setContentDir(String contentDir) { this.contentDir = contentDir; }
}
