/*
 * Builds the webview in-app browser screen directly with Robolectric, from an intent that carries
 * the url and customNavBar extras. The tests check its page load, history buttons, cookie and SSL
 * error dialog. History is faked by pushing entries onto the ShadowWebView so that the back and
 * forward buttons have somewhere to go, and the shadow counts the goBack and goForward calls they
 * make. The SSL test feeds an error straight to the screen's WebViewClient, using a handler that
 * records whether proceed or cancel was called.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.sollario.feedapp.models.Cookies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser screen. */
@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    static final String PAGE = "http://localhost/news/page.html";

    /**
     * setup runs create, start and resume, so the page load has already been requested when the
     * screen is returned.
     */
    static webview open(boolean customNavBar) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), webview.class)
                .putExtra("url", PAGE).putExtra("customNavBar", customNavBar);
        return Robolectric.buildActivity(webview.class, intent).setup().get();
    }

    /** What the browser engine records when the page and then a link target have loaded. */
    static void visit(ShadowWebView web, String link) {
        // With two entries, the link is current and one earlier page exists to go back to.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory(link);
    }

    @Test
    public void loadsThePageAndWalksHistoryWithTheCustomNavBar() {
        webview screen = open(true);
        WebView web = screen.findViewById(R.id.webview2);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // With the custom nav bar the toolbar back button is hidden, and the prev, next and close
        // buttons are used instead.
        assertEquals(View.GONE, screen.findViewById(R.id.toolbar_backBtn).getVisibility());

        visit(shadow, "http://localhost/news/next.html");
        screen.findViewById(R.id.toolbar_prevpage).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        screen.findViewById(R.id.toolbar_nextpage).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        screen.findViewById(R.id.close_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backGoesThroughHistoryBeforeLeaving() {
        webview screen = open(false);
        WebView web = screen.findViewById(R.id.webview2);
        visit(shadowOf(web), "http://localhost/news/next.html");
        // The first press goes back one page and keeps the screen open; the second press finds no
        // earlier page in the shadow's history and finishes the screen.
        screen.findViewById(R.id.toolbar_backBtn).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.toolbar_backBtn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cookieIsSetWithItsAttributes() {
        String page = "https://localhost/news/page.html";
        // The cookie fields are given positionally; the checks show that only name=value comes
        // back for the https page, and nothing for the http URL with the same path.
        Cookies cookie = new Cookies("localhost", "/", "session", "abc123", "Lax", true, "Fri, 01 Jan 2100 00:00:00 GMT");
        Robolectric.buildActivity(webview.class, new Intent(RuntimeEnvironment.getApplication(), webview.class)
                .putExtra("url", page).putExtra("cookies", cookie)).setup();
        assertEquals("session=abc123", CookieManager.getInstance().getCookie(page));
        assertNull(CookieManager.getInstance().getCookie("http://localhost/news/page.html"));
    }

    @Test
    public void sslErrorDialogContinueStaysWithoutThePageAndCancelLeaves() {
        webview screen = open(false);
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answer[0] = "proceed"; }
            @Override public void cancel() { answer[0] = "cancel"; }
        };
        WebView web = screen.findViewById(R.id.webview2);
        // An SSL_UNTRUSTED error for the page URL, passed to the client by hand rather than raised
        // by a real load.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("localhost", "nobody", "", ""), PAGE);

        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.notification_error_ssl_cert_invalid), shadowOf(dialog).getMessage());
        // Both buttons end in cancel on the handler: the positive button keeps the screen open,
        // and the negative button below also finishes it. Idling lets each click's handling run
        // before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer[0]);
        assertFalse(screen.isFinishing());

        // The answer is cleared so the second check sees only what the negative button triggers.
        answer[0] = null;
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer[0]);
        assertTrue(screen.isFinishing());
    }
}
