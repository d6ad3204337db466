/*
 * Starts MainActivity under Robolectric with different intents and stored preferences and checks
 * what it shows and broadcasts. start builds and sets up the activity, shown reads the text of the
 * root view's first TextView, and shownWithStoredBundle writes the stored bundle path and app
 * version to MainApplication's preferences before starting. The tests treat 3.4.05 as the running
 * app's version, since a bundle stored with it is loaded and one stored with 3.4.04 is cleared.
 */
package com.rennotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** The RN shell from its launcher activity, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> start(Intent intent) {
        // Setting the class makes intents built only from extras or data resolve to MainActivity;
        // setup drives it through create, start and resume.
        intent.setClass(app, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** What the root view shows it was started with (component, bundle, packages, props). */
    private String shown(Intent intent) {
        ViewGroup content = start(intent).get().findViewById(android.R.id.content);
        // Relies on the content view's first child being a ViewGroup whose first child is the
        // TextView; any other layout throws a ClassCastException.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private String shownWithStoredBundle(String name, String version) {
        // commit writes synchronously, so the values are stored before the activity reads them at
        // start.
        app.getSharedPreferences(MainApplication.SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(MainApplication.SP_BUNDLE_NAME, name)
                .putString(MainApplication.SP_BUNDLE_APP_VERSION, version).commit();
        return shown(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void appStartSetsTheAppLocaleAndDayMode() {
        // The device locale is French, so the English locale and day mode asserted below must come
        // from the app start itself.
        assertTrue(shown(new Intent(Intent.ACTION_MAIN)).startsWith("component: rennotra\n"));
        assertEquals(new Locale("en"), Locale.getDefault());
        assertEquals(new Locale("en"), app.getResources().getConfiguration().getLocales().get(0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void storedBundleForThisVersionIsLoadedWithAllPackages() throws Exception {
        // createTempFile makes the bundle file exist, which decides between the stored and the
        // packaged bundle (compare the test with a path under /nowhere).
        File bundle = File.createTempFile("index", ".bundle");
        String text = shownWithStoredBundle(bundle.getPath(), "3.4.05");
        assertTrue(text, text.contains("bundle: " + bundle.getPath() + "\nmain module: index,"));
        // Only the first two and last two packages are pinned, with their separators; those
        // between are not checked.
        assertTrue(text, text.contains("packages: MainReactPackage, RNVolumeControlPackage,"));
        assertTrue(text, text.contains(", VectorIconsPackage, ActivityStarterReactPackage\n"));
    }

    @Test
    public void missingStoredBundleFallsBackToThePackagedOne() {
        String text = shownWithStoredBundle("/nowhere/index.bundle", "3.4.05");
        assertTrue(text, text.contains("bundle: assets://index.android.bundle\n"));
    }

    @Test
    public void bundleOfAnotherAppVersionIsCleared() throws Exception {
        String text = shownWithStoredBundle(File.createTempFile("index", ".bundle").getPath(), "3.4.04");
        assertTrue(text, text.contains("bundle: assets://index.android.bundle\n"));
        // The stored name is reset to an empty string rather than removed, since the default null
        // is not returned.
        assertEquals("", app.getSharedPreferences(MainApplication.SP_NAME, Context.MODE_PRIVATE)
                .getString(MainApplication.SP_BUNDLE_NAME, null));
    }

    @Test
    public void launchPropsCarryTheUrlFromADeepLinkOrPushExtras() {
        String base = "\n  pSetup = examplenews_rn_3405\n";
        String link = shown(new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplenews.example/edition?page=3")));
        assertTrue(link, link.contains(base) && link.endsWith("\n  url = https://examplenews.example/edition?page=3"));

        String push = shown(new Intent().putExtra("path", "article").putExtra("id", "42"));
        // Push extras become query parameters; each is checked with its trailing &, so their order
        // is not fixed.
        assertTrue(push, push.contains(base) && push.contains("\n  url = com.newsmemory://article/?"));
        assertTrue(push, push.contains("id=42&") && push.contains("path=article&"));

        String setup = shown(new Intent().putExtra("machine", "m1").putExtra("pSetup", "p1"));
        assertTrue(setup, setup.contains("\n  url = com.newsmemory://load/?"));

        // A link to another host with an empty path extra yields no url prop at all.
        String plain = shown(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")).putExtra("path", ""));
        assertTrue(plain, plain.contains(base) && !plain.contains("url ="));
    }

    @Test
    public void newIntentAndKeysAreBroadcastWithTheirBundles() {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplenews.example/e/1")));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Three broadcasts means starting and the VIEW intent without data send none; only the
        // link, key down and key up do, in that order.
        assertEquals(3, sent.size());
        Bundle props = sent.get(0).getBundleExtra("data");
        assertEquals("com.rennotra.newsmemory.onnewintent", sent.get(0).getAction());
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        assertEquals("https://examplenews.example/e/1", props.getString("url"));
        assertEquals("examplenews_rn_3405", props.getString("pSetup"));
        assertEquals("com.rennotra.onkeyboardpress.down", sent.get(1).getAction());
        assertEquals("com.rennotra.onkeyboardpress.up", sent.get(2).getAction());
        assertEquals(KeyEvent.KEYCODE_A, sent.get(2).getBundleExtra("data").getInt("keyCode"));
        assertFalse(sent.get(1).getBundleExtra("data").getString("label").isEmpty());
    }
}
