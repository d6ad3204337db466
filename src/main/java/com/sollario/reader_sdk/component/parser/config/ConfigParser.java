package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONObject;

/**
 * Reads the reader's PSConfig from the config feed's JSON.
 */
public class ConfigParser extends BasicParser {

    @Override
    public Object parse(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        PSConfig config = new PSConfig();
        config.rightToLeft = json.optBoolean("rightToLeft", false);
        config.allowScreenshots = json.optBoolean("allowScreenshots", true);
        config.usePageDisplayName = json.optBoolean("usePageDisplayName", false);
        config.useSectionPageNumbering = json.optBoolean("useSectionPageNumbering", false);
        return config;
    }
}
