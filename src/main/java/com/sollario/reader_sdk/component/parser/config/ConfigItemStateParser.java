/*
 * Builds a new PSConfigItemState from one JSON object. Any missing key leaves its field null, and
 * malformed JSON throws.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONObject;

/**
 * Reads a PSConfigItemState from JSON: {"label", "icon", "textColor", "tintColor",
 * "action": {"name": an Action.ActionName, "value"}}.
 */
public class ConfigItemStateParser extends BasicParser {

    @Override
    public Object parse(String data) throws Exception {
        // Throws JSONException when data is not a JSON object, so the whole item fails.
        JSONObject json = new JSONObject(data);
        PSConfigItemState state = new PSConfigItemState();
        // The null fallback keeps an absent key as null rather than an empty string.
        state.label = json.optString("label", null);
        state.icon = json.optString("icon", null);
        state.textColor = json.optString("textColor", null);
        state.tintColor = json.optString("tintColor", null);
        JSONObject action = json.optJSONObject("action");
        // With no action object, state.action stays null; with one, each absent member is null.
        if (action != null) {
            state.action = new PSConfigItemState.ItemAction();
            state.action.name = action.optString("name", null);
            state.action.value = action.optString("value", null);
        }
        return state;
    }
}
