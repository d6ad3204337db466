package com.sollario.reader_sdk.component.reader.overlays.medialoader;

import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.MediaObject;

/**
 *
 * This class load a media object using methods from a provided IActionManager and  IEndpointManager
 * respectively
 */

public class PSMediaLoader implements IMediaLoader {
    private static final String TAG = "PS_" + PSMediaLoader.class.getSimpleName();
    private IActionManager mActionManager;
    private IEndpointManager mEndpointManager;

    public PSMediaLoader(IActionManager actionManager, IEndpointManager endpointManager) {
        mActionManager = actionManager;
        mEndpointManager = endpointManager;
    }

    @Override
    public void handleUnknown(MediaObject mediaObject) {
        //just send the MediaObject along to the app
        try {
            Action action = new Action();
            action.setName(Action.ActionName.OPEN_MEDIA_OBJ);
            action.addParam(Action.ActionParam.MEDIA_OBJECT, mediaObject);
            mActionManager.notify(action);
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }

    public void loadLinkMediaObject(MediaObject mediaObject) {
        try {
            String link = mediaObject.getTarget();
            if (!TextUtils.isEmpty(link)) {
                Action action = new Action();

                //determine type based on contents of string
                if (link.contains(":")) {
                    //uri
                    action.setName(Action.ActionName.OPEN_URI);
                    action.addParam(Action.ActionParam.URI, link);
                } else if (link.contains("@")) {
                    //email address
                    action.setName(Action.ActionName.OPEN_EMAIL);
                    action.addParam(Action.ActionParam.EMAIL, link);
                } else if (TextUtils.isDigitsOnly(link)) {
                    //just a number
                    action.setName(Action.ActionName.GOTOPAGE);
                    // isDigitsOnly guarantees only digits, so a very long number can still
                    // overflow int and throw here. That exception is caught below and reported,
                    // and handleUnknown is not called.
                    action.addParam(Action.ActionParam.PAGE_NUM,Integer.parseInt(link));
                }

                // If the action has no name or no parameters, none of the patterns matched, and
                // the object falls through to handleUnknown.
                if (action.getName() != null && action.getParams().size() > 0) {
                    //give the action to the client application to handle
                    mActionManager.notify(action);
                    return;
                }
            }
            //if we get here, we were unable to handle this media object, so just let the app deal with it
            handleUnknown(mediaObject);
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }


    public void loadArticleMediaObject(MediaObject mediaObject) {
        try {
            // The popup action is created up front but only sent once a non-empty article ID is
            // found.
            Action action = new Action(Action.ActionName.OPEN_POPUP,TAG);
            String articleId = getArticleIdFromMediaObject(mediaObject);
            if (!TextUtils.isEmpty(articleId)) {
                //pass along the id to the application
                action.addParam(Action.ActionParam.POPUP_ID, articleId);
                mActionManager.notify(action);
            } else {
                //if we get here, we were unable to handle this media object, so just let the app deal with it
                handleUnknown(mediaObject);
            }
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }


    //----------------------------------------------------------------------------------
    public String getArticleIdFromMediaObject(MediaObject mediaObject) {
        try {
            String file = mediaObject.getFile();
            // "NO_AUDIO" in the file field counts as having no ID, the same as an empty value.
            if (TextUtils.isEmpty(file) || file.equals("NO_AUDIO")) {
                //no usable ID in the file field, so see if we can find it in the tracking value
                String tracking = mediaObject.getTracking();
                if (!TextUtils.isEmpty(tracking)) {
                    // Every occurrence of "mo_" and "li_" is removed, not just a leading prefix.
                    // For example, "mo_123" gives "123" and "li_45" gives "45".
                    file = tracking.replace("mo_", "");
                    file = file.replace("li_", "");
                }
            }
            // If both the file and tracking fields are empty, the empty or null file value is
            // returned unchanged, and callers treat it as having no ID.
            return file;
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
            // Returning null on failure makes loadArticleMediaObject fall back to handleUnknown.
            return null;
        }
    }


    @Override
    public void loadMediaObject(MediaObject mediaObject, long pageNum) {
        // A null object or an empty media type is ignored silently, with no action sent and no
        // error reported.
        if (mediaObject != null) {
            try {
                String mediaType = mediaObject.getMediaType();
                if (!TextUtils.isEmpty(mediaType)) {
                    switch (mediaType) {
                        case "ARTICLE":
                            //This is an Article ID, lets try to find it in the open book
                            loadArticleMediaObject(mediaObject);
                            break;
                        case "VIDEOCLOSE":
                            //this method assumes if you handle a VideoClose, you want to close the view afterwards
                            Action action = new Action(Action.ActionName.CLOSE_VIEW,TAG);
                            action.addParam(Action.ActionParam.CUSTOM_VIEW, mediaObject.toString()); //TODO: determine if this is correct string for the type of view that was closed
                            mActionManager.notify(action);
                            break;
                        case "AUDIO":
                            //if the file field is set, then we assume this is an audio property
                            if (!TextUtils.isEmpty(mediaObject.getFile())) {
                                //it's an audio file, so open it
                                String link = mEndpointManager.getMediaFileEndpoint(mediaObject,pageNum).toString();

                                if (!TextUtils.isEmpty(link)) {
                                    // Only a link that does not already end in ".mp3" gets the
                                    // suffix, so "track" becomes "track.mp3" while "track.mp3"
                                    // stays unchanged.
                                    if (!link.endsWith(".mp3")) {
                                        //just add to the end to make Android/user happy
                                        link += ".mp3";
                                    }
                                    action = new Action();
                                    action.setName(Action.ActionName.OPEN_URI);
                                    action.addParam(Action.ActionParam.URI, link);
                                    action.addParam(Action.ActionParam.MIME_TYPE, "audio/mpeg");
                                    mActionManager.notify(action);
                                    // Returning here skips the default branch. An empty file field
                                    // or an empty link instead falls through to the default case
                                    // and is treated as a generic link.
                                    return;
                                }
                            }
                        default:
                            //media type not recognized
                            // let's try to figure out what type of media object we are receiving and load it accordingly
                            loadLinkMediaObject(mediaObject);
                    }
                }
            } catch (Throwable e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                ReaderManager.reportError(ex);
            }
        }
    }
}
