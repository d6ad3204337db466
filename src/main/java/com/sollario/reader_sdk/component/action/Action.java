/*
 * An action is a mutable value object. It has a name from the fixed ActionName list, a source tag
 * and a parameter map keyed by ActionParam that holds untyped values. getParams and setParams hand
 * over the map object itself rather than a copy. As a result, any change to the map made through
 * one reference shows up everywhere that holds the same action.
 */
package com.sollario.reader_sdk.component.action;

import java.util.HashMap;

/**
 * Something that happened in the reader or that the reader is asked to do, with its parameters.
 * Sent to observers through IActionManager.notify.
 */
public class Action {

    /** The reader's actions. */
    public enum ActionName {
        OPEN_URI,
        OPEN_EMAIL,
        ADD_BOOKMARK,
        REMOVE_BOOKMARK,
        SHARE_EDITION,
        DOWNLOAD_PAGE,
        DELETE_PAGE,
        SHARE_PAGE,
        PRINT_PAGE,
        GOTOPAGE,
        GOTOINDEX,
        OPEN_PREVIOUS_PAGE,
        OPEN_NEXT_PAGE,
        OPEN_FIRST_PAGE,
        OPEN_FINAL_PAGE,
        OPEN_MEDIA_OBJ,
        OPEN_POPUP,
        TOGGLE_FIT_TO_WIDTH,
        UPDATED_FIT_TO_WIDTH,
        TOGGLE_PAGEBROWSER,
        PAGEBROWSER_VISBILITY_CHANGED,
        SECTION_SELECTED,
        CLOSE_VIEW,
        PDF_TAPPED,
        PDF_PINCH_TO_ZOOM,
        PAGE_CHANGED,
        PAGE_LOADED,
        PAGE_LOAD_FAILED,
        ORIENTATION_CHANGED,
        BLOCK_FURTHER_ACTIONS,
        BOOKMARK_ADDED,
        BOOKMARK_REMOVED,
        EDITION_OPENED,
        EDITION_LOADED,
        EDITION_CLOSED,
        DELETED_EDITION,
        PAGE_SAVED,
        PAGE_DELETED,
        DOWNLOAD_EDITION_STARTED,
        DOWNLOAD_EDITION_FINISHED,
        DOWNLOAD_EDITION_FAILED,
        THROWN_ERROR,
        NOT_SUPPORTED
    }

    /**
     * These are the keys of the parameter map. Values are stored as Object, so whoever adds a key
     * decides its value type, and readers must cast on read.
     */
    public enum ActionParam {
        CUSTOM_VIEW,
        EDITION_GUID,
        EDITION_NAME,
        EMAIL,
        EXCEPTION,
        FIT_TO_WIDTH,
        IS_BOOKMARKED,
        IS_BOOKMARKED_STATE,
        IS_DOWNLOADED,
        IS_DOWNLOADED_STATE,
        IS_FIRSTPAGE,
        IS_FIRSTPAGE_STATE,
        IS_LASTPAGE,
        IS_LASTPAGE_STATE,
        MEDIA_OBJECT,
        MIME_TYPE,
        ORIENTATION,
        PAGE_CONTENT,
        PAGE_GUID,
        PAGE_INDEX,
        PAGE_NUM,
        PAGE_NUM_LABEL,
        POPUP_ID,
        PUBLICATION_GUID,
        SECTION_NAME,
        STATE,
        URI,
        VISIBILITY
    }

    /**
     * This stays null when the action is built with the no-argument constructor, and toString then
     * prints "null".
     */
    private ActionName mName;
    private String mSource;
    /**
     * The map starts empty. setParams can replace it with null, which addParam and getParam both
     * allow for.
     */
    private HashMap<ActionParam, Object> mParams = new HashMap<>();

    /**
     * Leaves the name and source null and the parameter map empty.
     */
    public Action() {
    }

    public Action(ActionName name, String source) {
        mName = name;
        mSource = source;
    }

    /**
     * A shortcut for an action that carries one parameter: param is stored with value through
     * addParam.
     */
    public Action(ActionName name, String source, ActionParam param, Object value) {
        this(name, source);
        addParam(param, value);
    }

    public ActionName getName() { return mName; }
    public void setName(ActionName name) { mName = name; }

    /** Who sent the action (a class TAG). */
    public String getSource() { return mSource; }

    public HashMap<ActionParam, Object> getParams() { return mParams; }
    /**
     * Stores the caller's map itself, so later changes the caller makes to it show up in this
     * action. Null is accepted.
     */
    public void setParams(HashMap<ActionParam, Object> params) { mParams = params; }

    /**
     * Adding a key that is already present replaces its old value. A null value is stored as an
     * entry, since HashMap allows null values.
     */
    public void addParam(ActionParam param, Object value) {
        if (mParams == null) {
            mParams = new HashMap<>();
        }
        mParams.put(param, value);
    }

    /**
     * Returns null both when the key is absent and when its stored value is null, so the two cases
     * cannot be told apart here.
     */
    public Object getParam(ActionParam param) {
        return mParams != null ? mParams.get(param) : null;
    }

    @Override
    public String toString() {
        return "Action{" + mName + ", " + mSource + ", " + mParams + "}";
    }
}
