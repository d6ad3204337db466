package com.sollario.reader_sdk.component.content;

import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.parser.config.ConfigParser;

/**
 * Turns a downloaded config feed into a PSConfig and passes it on to the caller's listener.
 */
class PSContentManager$10 implements IContentManager.IContentListener<Feed> {
    final PSContentManager contentManager;
    final String configEndpointString;
    final String scheme;
    final IContentManager.IContentListener contentListener;


    PSContentManager$10(PSContentManager manager, String configEndpointString, String scheme, IContentManager.IContentListener listener) {
        this.contentManager = manager;
        this.configEndpointString = configEndpointString;
        this.scheme = scheme;
        this.contentListener = listener;

    }

    @Override
    public void deliverContent(Feed feed) {
        try {
            Object parsedObject = this.contentManager.mParserManager.parse(new ConfigParser(), feed.getContent(), null);
            if ((parsedObject instanceof PSConfig)) {
                PSConfig config = (PSConfig) parsedObject;
                // A URL on the feed takes priority; the endpoint string is only a fallback when
                // the feed has none.
                if (!TextUtils.isEmpty(feed.getUrl())) {
                    config.setUrl(feed.getUrl());
                } else if (!TextUtils.isEmpty(this.configEndpointString)) {
                    // Only http(s) endpoints are urls, anything else is a local content directory
                    if ((TextUtils.isEmpty(scheme)) || (!scheme.startsWith("http"))) {
                        config.setContentDir(this.configEndpointString);
                    } else {
                        config.setUrl(this.configEndpointString);
                    }
                }
                this.contentListener.deliverContent(config);
                return;
            }
            // A parse result that is not a PSConfig is reported as a CACHE_ERROR tagged with the
            // manager's TAG.
            this.contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, PSContentManager.TAG));
            return;
        } catch (Throwable e) {
            this.contentManager.onError(feed, e, this.contentListener);
        }
    }

    @Override
    public void failed(ContentException exception) {
        try {
            this.contentListener.failed(exception);
            return;
        } catch (Throwable e) {
            this.contentManager.onError(null, e, this.contentListener);
        }
    }
}
