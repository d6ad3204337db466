/*
 * An edition page fragment in which every override is a no-op or returns a fixed value:
 * loadPageContent, loadOverlays, setupViews, printPage, sharePage, setupComponents, loadContent
 * and getPageContent have empty bodies, getOverlayLoader returns null, getLayout returns 0, and
 * decrypt returns true. It inherits all of its loading, error-card and progress handling from the
 * PageFragment chain above EditionPageFragment.
 */
package com.sollario.reader_sdk.fragment.page;

import android.view.View;
import android.widget.ImageView;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.IOverlayLoader;
import com.sollario.reader_sdk.fragment.page.edition.EditionPageFragment;

import java.io.File;

public class PSImagePageFragment extends EditionPageFragment {

    private ImageView mImageView;

    @Override
    public void loadPageContent(File file) {

    }

    @Override
    public void loadOverlays() {

    }

    @Override
    public IOverlayLoader getOverlayLoader() {
        return null;
    }

    @Override
    public int getLayout() {
        return 0;
    }

    @Override
    public void setupViews(View layout) {
    }

    @Override
    public void printPage(SimpleContent<?> pageContent) {
    }

    @Override
    public void sharePage(PageGroup content) {
    }

    @Override
    public void setupComponents() {
    }

    @Override
    public void loadContent() {
    }

    @Override
    public void getPageContent(PageGroup content, IContentManager.IContentListener<SimpleContent<?>> pageContentListener) {
    }

    @Override
    public boolean decrypt() {
        return true;
    }
}
