/*
 * Fills a freshly built PSConfig from the top-level flags, then the reader block, then the
 * pageBrowser block. parseSettings reads colour and corner radius for every settings object.
 * parseNavBar builds the navBar and footer, and parseItems turns each bar item into per-state
 * entries through ConfigItemStateParser. Absent keys keep the values the new PSConfig already has,
 * or are left null where a whole part is missing. Malformed JSON or a bad colour throws, and
 * nothing is returned.
 */
package com.sollario.reader_sdk.component.parser.config;

import android.graphics.Color;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the reader's PSConfig from the config feed's JSON:
 * {"rightToLeft", "allowScreenshots", "usePageDisplayName", "useSectionPageNumbering",
 *  "reader": {"settings": {...}, "navBar": BAR, "footer": BAR, "floatingMenu": {"settings"}},
 *  "pageBrowser": {"settings": {"backgroundColor": "#RRGGBB", "bkgCornerRadius"}}}
 * where BAR is {"settings", "items": {"left": [ITEM], "middle": [ITEM], "right": [ITEM]}} and ITEM is
 * {"default": STATE, "active": STATE, "inactive": STATE}, STATE as read by ConfigItemStateParser.
 * Reader settings take their boolean flags under the names of PSConfigGenericReaderSettings' fields.
 */
public class ConfigParser extends BasicParser {

    @Override
    public Object parse(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        PSConfig config = new PSConfig();
        // allowScreenshots defaults to true, and the other three flags to false, whenever the key
        // is absent or not a boolean.
        config.rightToLeft = json.optBoolean("rightToLeft", false);
        config.allowScreenshots = json.optBoolean("allowScreenshots", true);
        config.usePageDisplayName = json.optBoolean("usePageDisplayName", false);
        config.useSectionPageNumbering = json.optBoolean("useSectionPageNumbering", false);
        JSONObject reader = json.optJSONObject("reader");
        if (reader != null) {
            // The reader settings are read twice: here for colour and corner radius, then below
            // for the boolean flags.
            parseSettings(reader.optJSONObject("settings"), config.reader.getSettings());
            JSONObject settings = reader.optJSONObject("settings");
            if (settings != null) {
                PSConfigGenericReaderSettings s = config.reader.getSettings();
                // Each flag falls back to its current value, so a missing flag keeps
                // PSConfigGenericReaderSettings' own default rather than becoming false.
                s.broadsheet = settings.optBoolean("broadsheet", s.broadsheet);
                s.navbarOverlayMode = settings.optBoolean("navbarOverlayMode", s.navbarOverlayMode);
                s.isFlatDesign = settings.optBoolean("isFlatDesign", s.isFlatDesign);
                s.showPrevNextBtns = settings.optBoolean("showPrevNextBtns", s.showPrevNextBtns);
                s.disableNativeShare = settings.optBoolean("disableNativeShare", s.disableNativeShare);
                s.magazineMode = settings.optBoolean("magazineMode", s.magazineMode);
                s.hideNavbarOnPinchToZoom = settings.optBoolean("hideNavbarOnPinchToZoom", s.hideNavbarOnPinchToZoom);
                s.forceDoublePageSpread = settings.optBoolean("forceDoublePageSpread", s.forceDoublePageSpread);
                s.forceSinglePageSpread = settings.optBoolean("forceSinglePageSpread", s.forceSinglePageSpread);
            }
            // These assignments always run once a reader block exists. A missing navBar or footer
            // key therefore sets that bar to null, replacing any default.
            config.reader.navBar = parseNavBar(reader.optJSONObject("navBar"));
            config.reader.footer = parseNavBar(reader.optJSONObject("footer"));
            // A floating menu is created only when its key is present, so without one floatingMenu
            // keeps whatever the new config holds.
            if (reader.optJSONObject("floatingMenu") != null) {
                config.reader.floatingMenu = new PSConfigFloatingMenu();
                parseSettings(reader.optJSONObject("floatingMenu").optJSONObject("settings"), config.reader.floatingMenu.settings);
            }
        }
        JSONObject pageBrowser = json.optJSONObject("pageBrowser");
        if (pageBrowser != null) {
            // Only colour and corner radius are read for the page browser; it has no flags.
            parseSettings(pageBrowser.optJSONObject("settings"), config.pageBrowser.settings);
        }
        return config;
    }

    private static void parseSettings(JSONObject json, PSConfigGenericViewSettings settings) {
        if (json == null) {
            return;
        }
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // an unknown string, which fails the whole parse.
        if (json.has("backgroundColor")) {
            settings.backgroundColor = Color.parseColor(json.optString("backgroundColor"));
        }
        // A missing or non-numeric radius keeps the current value.
        settings.bkgCornerRadius = json.optInt("bkgCornerRadius", settings.bkgCornerRadius);
    }

    private static PSConfigNavigationBar parseNavBar(JSONObject json) throws Exception {
        if (json == null) {
            // A missing bar is returned as null, not as an empty bar.
            return null;
        }
        PSConfigNavigationBar bar = new PSConfigNavigationBar();
        parseSettings(json.optJSONObject("settings"), bar.settings);
        // Without items, bar.items stays as PSConfigNavigationBar leaves it. With items, each
        // missing side becomes null, not an empty list.
        JSONObject items = json.optJSONObject("items");
        if (items != null) {
            bar.items = new PSConfigNavigationBarItems();
            bar.items.left = parseItems(items.optJSONArray("left"));
            bar.items.middle = parseItems(items.optJSONArray("middle"));
            bar.items.right = parseItems(items.optJSONArray("right"));
        }
        return bar;
    }

    private static ArrayList<PSConfigItem> parseItems(JSONArray json) throws Exception {
        // Returns null for an absent array, but an empty list for "[]".
        if (json == null) {
            return null;
        }
        ArrayList<PSConfigItem> items = new ArrayList<>();
        ConfigItemStateParser stateParser = new ConfigItemStateParser();
        for (int i = 0; i < json.length(); i++) {
            // getJSONObject throws when an element is not an object, so one bad item fails the
            // whole config.
            JSONObject itemJson = json.getJSONObject(i);
            PSConfigItem item = new PSConfigItem();
            for (PSConfigItemState.ITEM_STATE state : PSConfigItemState.ITEM_STATE.values()) {
                // State keys are the lower-cased enum names, such as "default". A state with no
                // key is left out of the map.
                JSONObject stateJson = itemJson.optJSONObject(state.name().toLowerCase());
                if (stateJson != null) {
                    // Each state is serialised back to text because the state parser takes a
                    // string. A parse error in it propagates out of this method.
                    item.states.put(state, (PSConfigItemState) stateParser.parse(stateJson.toString()));
                }
            }
            items.add(item);
        }
        return items;
    }
}
