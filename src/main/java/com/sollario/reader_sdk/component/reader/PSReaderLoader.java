/*
 * Starts ReaderContainerActivity in three ways: with a ReaderEdition object handed over by the
 * courier manager under EXTRA_EDITION, with a list of page ids under EXTRA_PAGE_IDS, or after
 * first obtaining the edition. An edition id is resolved asynchronously through the content
 * manager. Edition JSON is parsed in place with its pages included. Both of these paths end in the
 * object-based loadEdition. Failures reach the ReaderLoadListener, when one is given, as a
 * ContentException. ContentOptions travel as an intent extra in every path.
 */
package com.sollario.reader_sdk.component.reader;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the reader for an edition: fetches the edition when given its id or its JSON, then starts
 * ReaderContainerActivity with the edition handed over through the courier manager (or with the
 * page ids to show).
 */
public class PSReaderLoader {

    private static final String TAG = "PS_" + PSReaderLoader.class.getSimpleName();
    public static final String EXTRA_EDITION = "reader_edition";
    public static final String EXTRA_OPTIONS = "reader_options";
    public static final String EXTRA_PAGE_IDS = "reader_page_ids";

    public void loadEdition(Context context, AppCompatActivity activity, FragmentManager fragmentManager, ReaderEdition edition, ContentOptions options, ReaderLoadListener listener) {
        // An activity is preferred as the starting context. Without one, the intent needs
        // FLAG_ACTIVITY_NEW_TASK, because Android requires a new task when an activity is started
        // from a non-activity context.
        Context from = activity != null ? activity : context;
        Intent intent = new Intent(from, ReaderContainerActivity.class);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The edition goes through the courier manager, keyed by its id and EXTRA_EDITION, rather
        // than as a plain extra. edition must be non-null here, since getId is called on it.
        ReaderManager.getInstance().getCourierManager().passObjectViaIntent(intent, edition, edition.getId(), EXTRA_EDITION);
        intent.putExtra(EXTRA_OPTIONS, options);
        from.startActivity(intent);
    }

    public void loadEdition(final Context context, String editionId, final ContentOptions options, final ReaderLoadListener listener) {
        // The result arrives later through this listener. Only a ReaderEdition opens the reader;
        // any other PageCollection is turned into an INVALID_EDITION failure.
        ReaderManager.getInstance().getContentManager().getEdition(editionId, options, new IContentManager.IContentListener<PageCollection>() {
            @Override
            public void deliverContent(PageCollection edition) {
                if (edition instanceof ReaderEdition) {
                    // Passes a null activity, so the intent gets FLAG_ACTIVITY_NEW_TASK and is
                    // started from context.
                    loadEdition(context, null, null, (ReaderEdition) edition, options, listener);
                } else {
                    failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
            }

            @Override
            public void failed(ContentException exception) {
                if (listener != null) {
                    listener.failed(exception);
                }
            }
        });
    }

    public void loadJson(Context context, JSONObject editionJson, ContentOptions options, ReaderLoadListener listener) {
        try {
            // There is no Feed here, so the edition id comes only from the JSON's id key. Pages
            // are parsed so the reader has them without another fetch.
            ReaderEditionParser parser = new ReaderEditionParser(null);
            parser.setParsePages(true);
            // Exceptions thrown while starting the activity are also caught by the block below and
            // reported as PARSE_FAILED, the same as parse errors.
            loadEdition(context, null, null, (ReaderEdition) parser.parse(editionJson.toString()), options, listener);
        } catch (Exception e) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG, e));
            }
        }
    }

    public void loadPageIds(Context context, List<String> pageIds, ContentOptions options, ReaderLoadListener listener) {
        // Always starts in a new task from the given context. The ids are copied into an ArrayList
        // because putStringArrayListExtra takes one.
        Intent intent = new Intent(context, ReaderContainerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra(EXTRA_PAGE_IDS, new ArrayList<>(pageIds));
        intent.putExtra(EXTRA_OPTIONS, options);
        context.startActivity(intent);
    }
}
