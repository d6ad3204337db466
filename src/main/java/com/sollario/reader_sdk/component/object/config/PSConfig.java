package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * The reader's configuration as served by the content server (ConfigParser): reading direction,
 * screenshots, page labels, and where the config came from (url or local content folder).
 */
public class PSConfig implements Serializable {

    public boolean rightToLeft;
    public boolean allowScreenshots = true;
    public boolean usePageDisplayName;
    public boolean useSectionPageNumbering;

    private String url;
    private String contentDir;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getContentDir() { return contentDir; }
    public void setContentDir(String contentDir) { this.contentDir = contentDir; }
}
