/*
 * Sets up the React Native host and the process-wide startup state. The host disables developer
 * support and combines the autolinked packages with ones added by hand. For the JavaScript bundle
 * it uses a downloaded file named in the sp_main preferences when that file was recorded for the
 * current app version and still exists; otherwise it falls back to the default. onCreate installs
 * multidex, forces light mode, applies the language from UtilsLang as both the default locale and
 * the resource configuration, allows RTL, and then initialises SoLoader. The class also supplies
 * the FileProvider authority that the share library asks for.
 */
package com.rennotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import cl.json.ShareApplication;

import com.chirag.RNMail.RNMail;
import com.commons.UtilsLang;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.facebook.soloader.SoLoader;
import com.github.amarcruz.rntextsize.RNTextSizePackage;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;
import com.krazylabs.OpenAppSettingsPackage;
import com.levelasquez.androidopensettings.AndroidOpenSettingsPackage;
import com.library.utilities.AppUtils;
import com.library.utilities.FileUtils;
import com.lugg.ReactNativeConfig.ReactNativeConfigPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.rnfs.RNFSPackage;
import com.rtmalone.volumecontrol.RNVolumeControlPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import io.github.traviskn.rnuuidgenerator.RNUUIDGeneratorPackage;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

import net.no_mad.tts.TextToSpeechPackage;

import org.pgsqlite.SQLitePluginPackage;

public class MainApplication extends MultiDexApplication implements ShareApplication, ReactApplication {

    /**
     * Names read by getJSBundleFile: the preference file, the key for the path of the downloaded
     * bundle, and the key for the app version that bundle was saved under.
     */
    public static final String SP_NAME = "sp_main";
    public static final String SP_BUNDLE_NAME = "bundle_name";
    public static final String SP_BUNDLE_APP_VERSION = "bundle_app_version";

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();

            // Packages that cannot be autolinked are added manually here
            packages.add(new RNVolumeControlPackage());
            packages.add(new AndroidOpenSettingsPackage());
            packages.add(new OpenAppSettingsPackage());
            packages.add(new RNMail());
            packages.add(new RNUUIDGeneratorPackage());
            packages.add(new RNTextSizePackage());
            packages.add(new TextToSpeechPackage());
            packages.add(new GoogleAnalyticsBridgePackage());
            packages.add(new RNGestureHandlerPackage());
            packages.add(new RNFSPackage());
            packages.add(new ReactNativeConfigPackage());
            packages.add(new SQLitePluginPackage());
            packages.add(new VectorIconsPackage());
            // ActivityStarterReactPackage has no import, so it resolves from this same package.
            packages.add(new ActivityStarterReactPackage());
            return packages;
        }

        @Nullable
        @Override
        protected String getJSBundleFile() {
            // Reads the stored bundle path and the version it was recorded under; the result
            // decides which bundle the host loads.
            SharedPreferences prefs = MainApplication.this.getSharedPreferences(MainApplication.SP_NAME, MODE_PRIVATE);
            String bundleName = prefs.getString(MainApplication.SP_BUNDLE_NAME, "");

            // A downloaded bundle is only valid for the app version it was stored with
            String prevAppVersion = prefs.getString(MainApplication.SP_BUNDLE_APP_VERSION, "");
            // On a version mismatch, including a missing version key, the stored name is cleared
            // and null is returned, so ReactNativeHost loads the bundle packaged in the assets
            // instead.
            if (!"3.4.05".equals(prevAppVersion)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(MainApplication.SP_BUNDLE_NAME, "");
                editor.apply();

                bundleName = null;
            } else {
                // With a matching version, a recorded file that no longer exists falls back to the
                // superclass default, which is null unless overridden.
                if (!FileUtils.exists(bundleName)) {
                    bundleName = super.getJSBundleFile();
                }
            }

            return bundleName;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate so that classes in secondary dex files are available for the
        // rest of startup; on runtimes with native multidex it does nothing.
        MultiDex.install(this);
        // Forces the light theme regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate();

        // WebView calls can throw at startup when the WebView provider is unavailable; the
        // exception is only logged and startup continues.
        try {
            WebView.setWebContentsDebuggingEnabled(AppUtils.isDebug());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        Locale customLocale = UtilsLang.getLanguage();

        // The locale is applied both as the JVM default and to the app resources, so formatting
        // and resource lookup use the same language.
        Locale.setDefault(customLocale);

        Configuration configuration = new Configuration();
        configuration.setLocale(customLocale);

        // setLocales needs API 24, so earlier versions rely on setLocale alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(customLocale));
        }

        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        // Lets React Native mirror layouts for right-to-left languages.
        I18nUtil.getInstance().allowRTL(this, true);

        // Must run before React Native loads its native libraries; false means the libraries are
        // loaded from the installed APK rather than from exopackage.
        SoLoader.init(this, /* native exopackage */ false);
    }

    /**
     * Loads Flipper through reflection when the ReactNativeFlipper class is present.
     */
    private static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {
        // Reflection avoids a compile-time dependency, and any failure to look up or invoke the
        // method is only logged.
        try {
            Class.forName("com.rennotra.ReactNativeFlipper")
                    .getMethod("initializeFlipper", Context.class, ReactInstanceManager.class)
                    .invoke(null, context, reactInstanceManager);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFileProviderAuthority() {
        // Authority string used to build shared file URIs; a FileProvider must be registered under
        // the same authority for those URIs to resolve.
        return "com.olive.shell.examplenews.provider";
    }
}
