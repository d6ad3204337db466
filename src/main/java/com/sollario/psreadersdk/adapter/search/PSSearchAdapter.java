/*
 * Binds a list of SearchResult items into rows that show a snippet, a display name, a page label
 * and a page thumbnail. Each bind first resets the thumbnail, then fills the text views and builds
 * a thumbnail URL from the endpoint manager. It tags the image view with that URL and hands it to
 * the image manager to load. Holders look up their views once at creation, and a nonzero
 * mTextColour tints them at that point. Failures in any step are wrapped in a ContentException and
 * passed to ReaderManager.reportError rather than thrown.
 */
package com.sollario.psreadersdk.adapter.search;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.psreadersdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.component.object.content.SearchResults;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;

import java.util.List;

/**
 * Recycler adapter that renders search hits with text, display name, page label and a page
 * thumbnail. An adapter built from SearchResults takes the image and endpoint managers from the
 * reader manager, with no image height and no page prefix.
 */
public class PSSearchAdapter extends BaseRecyclerViewAdapter<SearchResult, PSSearchAdapter.DemoSearchViewHolder> {

    //Vars
    private final static String TAG = PSSearchAdapter.class.getSimpleName(); //Logging
    /**
     * Zero means keep the layout's own colours. It is read only in getViewHolder, so a change
     * affects only holders created afterwards.
     */
    public int mTextColour = 0;

    /**
     * Put before the page number with a space between, e.g. "p." and page 12 give "p. 12"; the
     * empty prefix from the SearchResults constructor gives " 12".
     */
    private String mPageStr;
    /**
     * Passed through as the height argument of the thumbnail endpoint; the SearchResults
     * constructor leaves it null.
     */
    private String mImageHeight;
    private ImageOptions mOptions;
    private IImageManager mImageManager;
    private IEndpointManager mEndpointManager;

    //Constructors
    public PSSearchAdapter(View.OnClickListener listener, IImageManager imageManager, IEndpointManager endpointManager, String imgHeight, String pageChar) {
        super(listener);
        mImageManager = imageManager;
        mEndpointManager = endpointManager;
        mImageHeight = imgHeight;
        mPageStr = pageChar;
        // One options object is shared by every load in this adapter, so each thumbnail shows the
        // cover placeholder.
        mOptions = new ImageOptions();
        mOptions.placeholderResource = R.drawable.cover_placeholder;
    }

    public PSSearchAdapter(View.OnClickListener listener, SearchResults searchResults) {
        // searchResults must be non-null. Its results list is assigned straight to mList after the
        // chained constructor has finished.
        this(listener, ReaderManager.getInstance().getImageManager(), ReaderManager.getInstance().getEndpointManager(), null, "");
        mList = searchResults.results;
    }

    //BaseRecyclerViewAdapter Functions
    @Override
    public int getLayout(int viewType) {
        // getItemViewType returns 1 for every position, so rows use the search item layout; the
        // default branch only serves other view types.
        switch (viewType) {
            case 1:
                return R.layout.item_demo_search;
            default:
                return R.layout.view_simple_text;
        }
    }

    public static class DemoSearchViewHolder extends BaseRecyclerViewVH {
        //Vars
        private static final String TAG = DemoSearchViewHolder.class.getSimpleName();
        public TextView mName;
        public ImageView mImageView;
        public TextView text;
        public TextView pnum;
        public int mPlaceholder;

        public DemoSearchViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            init(itemView);
        }

        public DemoSearchViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        @Override
        protected void init(View root) {
            super.init(root);
            try {
                //Retrieve references to views
                mName = root.findViewById(R.id.name);
                mImageView = root.findViewById(R.id.imageView);

                text = root.findViewById(R.id.textView);
                if (text != null) {
                    if (mPrimaryFont != null) {
                        text.setTypeface(mPrimaryFont);
                    }
                }
                pnum = root.findViewById(R.id.pnumView);
                mPlaceholder = R.drawable.cover_placeholder;

            }  catch (Throwable e) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(e);
                ReaderManager.reportError(exception);
            }
        }

    }

    /**
     * Removes the previous row's URL tag and image so a reused view starts blank before a new
     * load.
     */
    public void clearView(DemoSearchViewHolder holder) {
        try {
            //Clear image if required
            holder.mImageView.setTag(R.id.tag_imageUrl, null);
            holder.mImageView.setImageDrawable(null);
            holder.mImageView.setImageResource(holder.mPlaceholder);
            holder.mImageView.setImageBitmap(null);
        } catch (Throwable e) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onBindViewHolder(DemoSearchViewHolder holder, int position) {
        try {
            //Clear View
            clearView(holder);

            //Handle Content
            if (mList != null && mList.size() > 0) {
                // Assumes position lies within mList, which is checked only for being non-null and
                // non-empty.
                SearchResult result = mList.get(position);
                // The text is trimmed and then parsed as HTML, so markup in a hit such as
                // <b>term</b> renders as styled text.
                holder.text.setText(Html.fromHtml(result.getText().trim()));
                holder.mName.setText(result.getDisplayName());
                holder.pnum.setText(mPageStr + " " + result.getPageNum());

                //Handle Image
                String url = mEndpointManager.getImageByPnumEndpoint(result.getId(), Integer.toString(result.getPageNum()), mImageHeight, 0L).toString();  //Build ThumbImg Url
                // The view is tagged with the URL before the load is requested, pairing the view
                // with the URL that is currently expected.
                holder.mImageView.setTag(R.id.tag_imageUrl, url);   //Tag ImageView with url
                mImageManager.loadImage(holder.mImageView, url, mOptions); //Load Image

                //Set "Tag" data
                holder.itemView.setTag(result);
            }
        } catch (Throwable e) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    protected DemoSearchViewHolder getViewHolder(View view, int viewType) {
        // Every holder gets the base adapter's click listener; the row's tag set in
        // onBindViewHolder carries the SearchResult.
        DemoSearchViewHolder holder = new DemoSearchViewHolder(view, mItemClickListener);
        try {
            if (mTextColour != 0) {

                if (holder.mName != null)
                    holder.mName.setTextColor(mTextColour);
                if (holder.pnum != null) {
                    holder.pnum.setTextColor(mTextColour);
                }
                if (holder.text != null) {
                    holder.text.setTextColor(mTextColour);
                }
            }
        } catch (Throwable e) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.reportError(exception);
        }
        return holder;
    }

    @Override
    public void onViewRecycled(DemoSearchViewHolder holder) {
        super.onViewRecycled(holder);
        // Recycled rows are cleared so a stale thumbnail is not carried into the next bind.
        clearView(holder);
    }

    /**
     * A null list is passed to setItems as null; otherwise the list is passed unchanged.
     */
    public void setSearchResults(List<SearchResult> results) {
        if (results != null) {
            setItems(results);
        } else {
            setItems(null);
        }
    }
}
