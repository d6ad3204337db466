/*
 * Shows PageBrowserPage thumbnails in a horizontal RecyclerView whose inner ThumbnailAdapter reads
 * the view's fields at bind time. The setters other than setItems and setCurrentPage only store a
 * field, so rows already bound keep their old label, options or listener until they are bound
 * again. setCurrentPage rebinds the old and the new row to move the selected state. The main-image
 * listener is called from two places: when a scroll settles, with the thumbnail nearest the
 * centre, and from scrollToSelectedChild unless it is silent.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.listener.OnClickedIndexListener;
import com.sollario.reader_sdk.component.listener.OnMainImageChangedListener;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip of page thumbnails (the page browser's). Each thumbnail is loaded through the
 * reader's image manager with the given ImageOptions and shows its page number or name under it;
 * a tap is passed to the click listener with the thumbnail's position, and the thumbnail nearest
 * the strip's centre after a scroll is reported as the main image.
 */
public class ImageCarouselView extends RecyclerView {

    /**
     * Owned copy of the pages: setItems copies the caller's list, so later edits to that list
     * reach the strip only through another setItems.
     */
    private final List<PageBrowserPage> mItems = new ArrayList<>();
    /**
     * Shared by every bind; when null, each bind makes its own default ImageOptions.
     */
    private ImageOptions mImageOptions;
    private OnClickedIndexListener mImageClickListener;
    private OnMainImageChangedListener mMainImageChangedListener;
    private boolean mUsePageDisplayName;
    private boolean mShowPageNumbers;
    private boolean mIsPopup;
    /**
     * Adapter position of the selected thumbnail; -1 means none.
     */
    private int mCurrentPage = -1;

    public ImageCarouselView(Context context) {
        super(context);
        init(context);
    }

    public ImageCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new ThumbnailAdapter());
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Reports only once a scroll or fling has settled, not on every frame; an empty
                // strip gives NO_POSITION, which notifyMainImage drops.
                if (newState == SCROLL_STATE_IDLE) {
                    notifyMainImage(findCentredPosition());
                }
            }
        });
    }

    /**
     * items must not be null, since addAll would throw; every row is rebound afterwards.
     */
    public void setItems(ArrayList<PageBrowserPage> items) {
        mItems.clear();
        mItems.addAll(items);
        getAdapter().notifyDataSetChanged();
    }

    public void setImageOptions(ImageOptions options) {
        mImageOptions = options;
    }

    public void setImageClickListener(OnClickedIndexListener listener) {
        mImageClickListener = listener;
    }

    public void setOnMainImageChangedListener(OnMainImageChangedListener listener) {
        mMainImageChangedListener = listener;
    }

    public void setUsePageDisplayName(boolean usePageDisplayName) {
        mUsePageDisplayName = usePageDisplayName;
    }

    public void setShowPageNumbers(boolean showPageNumbers) {
        mShowPageNumbers = showPageNumbers;
    }

    public void setPopup(boolean isPopup) {
        mIsPopup = isPopup;
    }

    /** Marks the thumbnail at position as the reader's current page. */
    public void setCurrentPage(int position) {
        int old = mCurrentPage;
        mCurrentPage = position;
        // Both rows are rebound so the old one loses its selected state and the new one gains it;
        // e.g. moving from 2 to 5 rebinds rows 2 and 5, while -1 or an out-of-range index is
        // skipped.
        if (old >= 0 && old < mItems.size()) {
            getAdapter().notifyItemChanged(old);
        }
        if (position >= 0 && position < mItems.size()) {
            getAdapter().notifyItemChanged(position);
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void scrollToSelectedChild(int position, boolean smooth) {
        scrollToSelectedChild(position, smooth, false);
    }

    /** Scrolls position into view, then reports it as the main image unless asked to keep quiet. */
    public void scrollToSelectedChild(int position, boolean smooth, boolean silent) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        if (smooth) {
            // A smooth scroll ends in the idle state, so the scroll listener also reports the
            // thumbnail then nearest the centre, which may differ from position.
            smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }
        if (!silent) {
            notifyMainImage(position);
        }
    }

    private int findCentredPosition() {
        // Children's left and right are in this view's coordinates, so their midpoint compares
        // directly with half the width: with width 1000, a child spanning 420 to 580 has distance
        // 0.
        int centre = getWidth() / 2;
        int best = NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        // Only attached children are checked, and the strict < keeps the first of equally distant
        // ones.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - centre);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getChildAdapterPosition(child);
            }
        }
        return best;
    }

    private void notifyMainImage(int position) {
        if (mMainImageChangedListener != null && position != NO_POSITION) {
            mMainImageChangedListener.onMainImageChanged(position, true);
        }
    }

    private class ThumbnailAdapter extends Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached; the anonymous
            // subclass exists because ViewHolder is abstract.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ps_pagebrowser_item, parent, false);
            return new ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            PageBrowserPage page = mItems.get(position);
            ImageView image = holder.itemView.findViewById(R.id.pageBrowserItem_image);
            TextView label = holder.itemView.findViewById(R.id.pageBrowserItem_label);
            // Label priority is the page name in a popup, then the display name when enabled, else
            // the page number; e.g. not a popup, display names on but empty, number 12 gives 12.
            String text = mIsPopup && !TextUtils.isEmpty(page.name) ? page.name
                    : mUsePageDisplayName && !TextUtils.isEmpty(page.displayName) ? page.displayName
                    : String.valueOf(page.number);
            label.setText(text);
            // Hiding the label still leaves its text as the row's content description.
            label.setVisibility(mShowPageNumbers ? VISIBLE : GONE);
            holder.itemView.setSelected(holder.getAdapterPosition() == mCurrentPage);
            holder.itemView.setContentDescription(text);
            holder.itemView.setOnClickListener(v -> {
                // The position is read at tap time rather than captured at bind, so moves after
                // binding still pass the current index; NO_POSITION during removal is ignored.
                if (mImageClickListener != null && holder.getAdapterPosition() != NO_POSITION) {
                    mImageClickListener.onClick(v, holder.getAdapterPosition());
                }
            });
            // An edition's thumbnails are all encrypted or none, so the shared options can say it.
            ImageOptions options = mImageOptions != null ? mImageOptions : new ImageOptions();
            options.isEncrypted = page.isEncrypted;
            image.setTag(R.id.tag_imageUrl, page.url); // the image manager loads only into a view tagged with its url
            ReaderManager.getInstance().getImageManager().loadImage(image, page.url, options);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
