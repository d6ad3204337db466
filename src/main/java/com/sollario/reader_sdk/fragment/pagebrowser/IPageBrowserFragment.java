package com.sollario.reader_sdk.fragment.pagebrowser;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;

import java.util.List;

/**
 * A page browser: the pages it shows.
 */
public interface IPageBrowserFragment {
    /**
     * Each page browser gives the pages it lists through this.
     */
    List<BaseReaderPage> getPages();
}
