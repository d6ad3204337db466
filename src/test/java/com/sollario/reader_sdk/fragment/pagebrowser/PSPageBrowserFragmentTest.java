/*
 * Tests the page browser fragment against a real edition fetched from the test content server by
 * guid. Each test hosts the fragment in a bare AppCompat activity and waits for its carousel and
 * views to fill. The page id strings, sections, edition and current page group must be set before
 * show(), because the fragment is attached and laid out inside that call. The tests then check
 * what the views show and which actions the browser publishes.
 */
package com.sollario.reader_sdk.fragment.pagebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderServerTest;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.widget.ImageCarouselView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The page browser on an edition read from the test content server lists its pages
 * (thumbnails loaded from the server through PSImageManager), shows its section tabs and the page
 * label, and a thumbnail tap or a jump button moves the reader (GOTOPAGE / the carousel).
 */
@RunWith(RobolectricTestRunner.class)
public class PSPageBrowserFragmentTest extends ReaderServerTest {

    @Test
    public void listsThePagesAndATapGoesToThatPage() {
        ReaderEdition edition = edition();
        PSPageBrowserFragment<BaseReaderPage> browser = new PSPageBrowserFragment<>();
        ArrayList<String> pageIds = new ArrayList<>();
        for (BaseReaderPage page : edition.getPages()) {
            pageIds.add(page.getPageId());
        }
        browser.setPageStrings(pageIds);
        browser.setSections(new ArrayList<ReaderSection>(edition.getSections()));
        browser.setReaderEdition(edition);
        PageGroup current = new PageGroup(edition.getPages().get(0));
        browser.setCurrentPageGroup(current);
        AppCompatActivity activity = show(browser);

        ImageCarouselView carousel = activity.findViewById(R.id.pageBrowser_imageCarousel);
        // Waits both for three adapter items and for at least one laid-out child, because the
        // thumbnail below is read from child 0.
        idleUntil(() -> carousel.getAdapter().getItemCount() == 3 && carousel.getChildCount() > 0);
        TabLayout sections = activity.findViewById(R.id.pageBrowser_sections);
        assertEquals(2, sections.getTabCount());
        assertEquals("Sport", sections.getTabAt(1).getText().toString());
        assertEquals("Page 1 of 3", ((TextView) activity.findViewById(R.id.pageBrowser_title)).getText().toString());

        ImageView thumbnail = carousel.getChildAt(0).findViewById(R.id.pageBrowserItem_image);
        // the thumbnails come from the server's page images (page 1: light blue, 62x88; the
        // placeholder shown meanwhile is grey)
        idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 62);
        assertEquals(0x90, Color.red(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(5, 5)));
        assertTrue(mServer.requests().contains("GET /pages/browser-p1.jpg"));

        RecyclerView.ViewHolder second = carousel.findViewHolderForAdapterPosition(1);
        // Tapping adapter position 1 must publish GOTOPAGE for page 2, so positions are zero-based
        // and page numbers one-based.
        second.itemView.performClick();
        idleUntil(() -> !mActions.isEmpty());
        Action gotoPage = mActions.get(mActions.size() - 1);
        assertEquals(Action.ActionName.GOTOPAGE, gotoPage.getName());
        assertEquals(2, gotoPage.getParam(Action.ActionParam.PAGE_NUM));

        // the reader moved to page 3: the browser follows, its tab goes to "Sport"
        Action pageChanged = new Action(Action.ActionName.PAGE_CHANGED, "reader", Action.ActionParam.PAGE_NUM, 3);
        // Sent straight to the action manager, as if the reader had changed page. The title and
        // carousel are checked right after notify returns, while the tab is awaited below.
        ReaderManager.getInstance().getActionManager().notify(pageChanged);
        assertEquals("Page 3 of 3", ((TextView) activity.findViewById(R.id.pageBrowser_title)).getText().toString());
        // Page 3 sits at carousel position 2.
        assertEquals(2, carousel.getCurrentPage());
        idleUntil(() -> sections.getSelectedTabPosition() == 1);

        // closing asks the reader to hide the browser
        activity.findViewById(R.id.pageBrowser_close).performClick();
        assertTrue(mActions.stream().anyMatch(a -> a.getName() == Action.ActionName.TOGGLE_PAGEBROWSER));
    }

    @Test
    public void listsPagesWithoutSectionsAndLabelsASubsetByItsStartPage() {
        ReaderEdition edition = edition();
        // no sections set: the pages still load
        PSPageBrowserFragment<BaseReaderPage> browser = new PSPageBrowserFragment<>();
        browser.setPageStrings(new ArrayList<>(Arrays.asList("browser-p1", "browser-p2", "browser-p3")));
        browser.setReaderEdition(edition);
        browser.setCurrentPageGroup(new PageGroup(edition.getPages().get(0)));
        ImageCarouselView carousel = show(browser).findViewById(R.id.pageBrowser_imageCarousel);
        idleUntil(() -> carousel.getAdapter() != null && carousel.getAdapter().getItemCount() == 3);

        // pages 2 and 3 only, on page 2: its label and place, not list position 2's
        browser = new PSPageBrowserFragment<>();
        browser.setPageStrings(new ArrayList<>(Arrays.asList("browser-p2", "browser-p3")));
        browser.setSections(new ArrayList<ReaderSection>(edition.getSections()));
        browser.setReaderEdition(edition);
        browser.setCurrentPageGroup(new PageGroup(edition.getPages().get(1)));
        AppCompatActivity activity = show(browser);
        ImageCarouselView subset = activity.findViewById(R.id.pageBrowser_imageCarousel);
        TextView title = activity.findViewById(R.id.pageBrowser_title);
        idleUntil(() -> subset.getAdapter().getItemCount() == 2 && "Page 2 of 2".equals(title.getText().toString()));
        // Page 2 is the first entry of the subset, so the carousel stands at position 0.
        assertEquals(0, subset.getCurrentPage());
    }

    /**
     * Fetches the edition through the content manager and waits for the answer. If the fetch
     * fails, the cast throws ClassCastException and the test stops there.
     */
    private ReaderEdition edition() {
        AtomicReference<Object> result = new AtomicReference<>();
        ReaderManager.getInstance().getContentManager().getEdition("browser-edition", new IContentManager.IContentListener<PageCollection>() {
            @Override
            public void deliverContent(PageCollection edition) {
                result.set(edition);
            }

            @Override
            public void failed(ContentException exception) {
                result.set(exception);
            }
        });
        idleUntil(() -> result.get() != null);
        return (ReaderEdition) result.get();
    }

    /**
     * Sets an AppCompat theme before setup, since AppCompat and Material widgets need one to
     * inflate. commitNow attaches the fragment synchronously, so its views exist when this method
     * returns.
     */
    private static AppCompatActivity show(PSPageBrowserFragment<BaseReaderPage> browser) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browser).commitNow();
        return activity;
    }
}
