package com.sollario.reader_sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderServerTest;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.config.EditionState;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.fragment.reader.PSEditionReader;
import com.sollario.reader_sdk.widget.ImageCarouselView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import tools.FeedHost;

/**
 * A CustomToolbarActivity screen builds its header and footer bars from the reader config
 * served by the content server replacement (config.json), which Dart's openEdition (ReaderPluginLauncher) gets; a tapped item sends its action to the reader's observers, and the reader's
 * PAGE_CHANGED states move items (an inactive "next page" sends nothing). In the running reader
 * (ReaderContainerActivity) the footer's "next" and a page browser thumbnail turn the page.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomToolbarActivityTest extends ReaderServerTest {

    /** A reader screen: the bars are built once its content is there. */
    public static class ToolbarScreen extends CustomToolbarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be in place before super.onCreate, which inflates the views that
            // use it.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public int getLayout() {
            return R.layout.ps_toolbar_container;
        }

        @Override
        public void loadContent() {
            setupNavBar(getConfigNavBar(), true);
            setupFooterNavBar(getConfigFooterNavBar(), true);
        }
    }


    /**
     * The reply to openEdition. Only the running-reader test reads it, to wait until it reports
     * success.
     */
    private FeedHost.Reply mOpened;

    @Before
    public void setUp() throws Exception {
        // Dart opens the edition (ReaderPluginLauncher), which gets the reader config the content server serves (config.json)
        mOpened = FeedHost.send(FeedHost.start(), "ReaderPluginLauncher", "openEdition", Collections.singletonMap("editionGuid", "reader-edition"));
        // The started intent stays queued. The running-reader test takes it with
        // getNextStartedActivity, while the other tests start their own screen.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void barsAreBuiltFromTheConfigAndAnItemSendsItsAction() {
        ToolbarScreen screen = start();

        View header = screen.findViewById(R.id.navigationBar);
        assertEquals(View.VISIBLE, header.getVisibility());
        item(screen, R.id.navigationBar, "Share").performClick();
        item(screen, R.id.navigationBar, "Pages").performClick();
        // Actions are recorded in tap order: 0 is Share, 1 is Pages, 2 is the footer's Next.
        assertEquals(Action.ActionName.SHARE_PAGE, mActions.get(0).getName());
        assertEquals(Action.ActionName.TOGGLE_PAGEBROWSER, mActions.get(1).getName());

        item(screen, R.id.footerNavigationBar, "Next").performClick();
        assertEquals(Action.ActionName.OPEN_NEXT_PAGE, mActions.get(2).getName());
    }

    @Test
    public void pageStatesMoveItemsBetweenTheirStates() {
        ToolbarScreen screen = start();
        // The two params drive the states: bookmark ACTIVE, last page INACTIVE.
        Action pageChanged = new Action(Action.ActionName.PAGE_CHANGED, "test");
        pageChanged.addParam(Action.ActionParam.IS_BOOKMARKED_STATE, PSConfigItemState.ITEM_STATE.ACTIVE);
        pageChanged.addParam(Action.ActionParam.IS_LASTPAGE_STATE, PSConfigItemState.ITEM_STATE.INACTIVE);
        ReaderManager.getInstance().getActionManager().notify(pageChanged);
        // Cleared after the notify so that only the actions sent by the taps below are counted.
        mActions.clear();

        // the bookmark item now shows its active state and sends that state's action
        item(screen, R.id.navigationBar, "Bookmarked").performClick();
        assertEquals(Action.ActionName.REMOVE_BOOKMARK, mActions.get(0).getName());
        // on the last page "next" is inactive: disabled, and a tap sends nothing
        TextView next = item(screen, R.id.footerNavigationBar, "Next");
        assertFalse(next.isEnabled());
        // callOnClick runs the listener even on a disabled view. The size staying at 1 shows the
        // inactive item's listener sends nothing, not just that the view blocked the click.
        next.callOnClick();
        assertEquals(1, mActions.size());
        // the states are kept by the config manager for the next bar built
        EditionState states = ReaderManager.getInstance().getConfigManager().getEditionState();
        // The bookmark's ACTIVE and the last page's INACTIVE are kept at index 0 of the two lists.
        assertEquals(PSConfigItemState.ITEM_STATE.ACTIVE, states.getRightStates(true).get(0));
        assertEquals(PSConfigItemState.ITEM_STATE.INACTIVE, states.getRightStates(false).get(0));
    }

    @Test
    public void inTheRunningReaderTheFooterAndThePageBrowserMoveThePage() {
        // The intent queued by setUp's openEdition.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ReaderContainerActivity screen = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup().get();
        // The sample edition has 5 pages.
        idleUntil(() -> screen.getReader() != null && screen.getReader().getPageCount() == 5);
        PSEditionReader reader = screen.getReader();
        // the reader screen builds its bars once its reader is there
        idleUntil(() -> "success".equals(mOpened.kind) && item(screen, R.id.footerNavigationBar, "Next") != null);

        item(screen, R.id.footerNavigationBar, "Next").performClick();
        // Indexes start at 0, so index 1 is the second page.
        idleUntil(() -> reader.getCurrentPageIndex() == 1);

        // the header's "Pages" opens the page browser: a tap on page 4's thumbnail turns the reader there
        item(screen, R.id.navigationBar, "Pages").performClick();
        ImageCarouselView carousel = screen.findViewById(R.id.pageBrowser_imageCarousel);
        // Adapter position 3 is page 4. Its holder must be laid out before it can be clicked.
        idleUntil(() -> carousel.findViewHolderForAdapterPosition(3) != null);
        carousel.findViewHolderForAdapterPosition(3).itemView.performClick();
        idleUntil(() -> reader.getCurrentPageIndex() == 3);
        // "Pages" again closes it
        item(screen, R.id.navigationBar, "Pages").performClick();
        assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("pageBrowser"));
    }

    private ToolbarScreen start() {
        ActivityController<ToolbarScreen> controller = Robolectric.buildActivity(ToolbarScreen.class).setup();
        ToolbarScreen screen = controller.get();
        // The bars are built only once the content is there, so the screen is handed back only
        // after the footer's Next exists.
        idleUntil(() -> item(screen, R.id.footerNavigationBar, "Next") != null);
        return screen;
    }

    /**
     * findViewsWithText matches any case-insensitive substring. The exact comparison keeps only a
     * TextView whose label is exactly label. Returns null when there is none, which lets callers
     * wait for it.
     */
    private static TextView item(CustomToolbarActivity screen, int barId, String label) {
        ViewGroup bar = screen.findViewById(barId);
        ArrayList<View> found = new ArrayList<>();
        bar.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
        }
        return null;
    }

}
