package com.sollario.reader_sdk.fragment.content;

import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * A fragment that shows one piece of reader content of type T and loads it on demand.
 */
public interface IContentFragment<T extends IContent> {
    /**
     * What loading means is left to each fragment.
     */
    void loadContent();
}
