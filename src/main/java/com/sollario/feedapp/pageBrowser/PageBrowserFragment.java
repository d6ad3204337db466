/*
 * Builds a full-screen dialog that lists pages or gallery images under section headers.
 * getInstance stores the title, sections, selected position, radii and callback in fields.
 * onCreateView then inflates one header per section and one item per entry, numbering items with a
 * single running position across all sections. Tapping an item reports that position and its data
 * to the callback, then dismisses the dialog. In images-only mode the thumbnails follow the
 * image's proportions and titles are hidden.
 */
package com.sollario.feedapp.pageBrowser;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.sollario.feedapp.R;
import com.sollario.feedapp.models.RadiusStyle;
import com.sollario.feedapp.models.Size;

import java.util.List;

/**
 * Page browser dialog: the pages (or gallery images) by section; picking one hands it to the
 * callback and closes the browser.
 */
public class PageBrowserFragment extends DialogFragment {

    public interface PageBrowserCallback {
        /**
         * position is the running index over all sections' items. It is neither the item's index
         * within its section nor PagePickerData.index.
         */
        void onItemClicked(int position, PagePickerData data);
    }

    /** One page of the browser; index is its place in the caller's own list. */
    public static class PagePickerData {
        public int index;
        public String image, title, subtitle;
        /**
         * Only read in images-only mode, to size the thumbnail. The constructor does not set it.
         */
        public Size size;

        public PagePickerData(int index, String image, String title, String subtitle) {
            this.index = index;
            this.image = image;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    public static class PagePickerSection {
        public String title;
        public List<PagePickerData> items;

        public PagePickerSection(String title, List<PagePickerData> items) {
            this.title = title;
            this.items = items;
        }
    }

    private String title;
    private List<PagePickerSection> sections;
    private int selectedPosition;
    private boolean imagesOnly;
    private RadiusStyle radiusStyle;
    private PageBrowserCallback callback;

    public static PageBrowserFragment getInstance(String title, List<PagePickerSection> sections, int selectedPosition,
                                                  RadiusStyle radiusStyle, PageBrowserCallback callback) {
        // Same as the full overload with imagesOnly false, which gives titled page thumbnails.
        return getInstance(title, sections, selectedPosition, false, radiusStyle, callback);
    }

    /** imagesOnly: a gallery browser, thumbnails in their own proportions and no titles. */
    public static PageBrowserFragment getInstance(String title, List<PagePickerSection> sections, int selectedPosition,
                                                  boolean imagesOnly, RadiusStyle radiusStyle, PageBrowserCallback callback) {
        // The values are kept in plain fields, not in an arguments bundle.
        PageBrowserFragment fragment = new PageBrowserFragment();
        fragment.title = title;
        fragment.sections = sections;
        fragment.selectedPosition = selectedPosition;
        fragment.imagesOnly = imagesOnly;
        fragment.radiusStyle = radiusStyle;
        fragment.callback = callback;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_page_browser, container, false);
        // Without a radius style, the layout's own background is kept.
        if (radiusStyle != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            // GradientDrawable takes eight values, an x and a y radius for each corner, in the
            // order top-left, top-right, bottom-right, bottom-left. Each corner gets the same
            // value for both, so the corners are circular.
            background.setCornerRadii(new float[]{radiusStyle.getTopLeft(), radiusStyle.getTopLeft(),
                    radiusStyle.getTopRight(), radiusStyle.getTopRight(), radiusStyle.getBottomRight(),
                    radiusStyle.getBottomRight(), radiusStyle.getBottomLeft(), radiusStyle.getBottomLeft()});
            root.setBackground(background);
        }
        ((TextView) root.findViewById(R.id.page_browser_title)).setText(title);
        root.findViewById(R.id.page_browser_close).setOnClickListener(view -> dismiss());
        LinearLayout list = root.findViewById(R.id.page_browser_list);
        // Counts items across sections. With sections of 3 and 2 items, the second section's first
        // item gets position 3, and that number is what selectedPosition is compared with.
        int position = 0;
        for (PagePickerSection section : sections) {
            TextView header = (TextView) inflater.inflate(R.layout.item_page_browser_section, list, false);
            header.setText(section.title);
            list.addView(header);
            for (PagePickerData data : section.items) {
                list.addView(itemView(inflater, list, data, position++));
            }
        }
        return root;
    }

    private View itemView(LayoutInflater inflater, ViewGroup list, PagePickerData data, int position) {
        View item = inflater.inflate(R.layout.item_page_browser, list, false);
        item.setSelected(position == selectedPosition);
        ImageView image = item.findViewById(R.id.page_browser_image);
        // The height keeps the image's proportions from the layout width, and integer division
        // truncates. For example, width 201 and an 800x600 image give 201*600/800 = 150. A missing
        // or zero width skips the scaling, which also avoids dividing by zero.
        if (imagesOnly && data.size != null && data.size.width > 0) {
            image.getLayoutParams().height = image.getLayoutParams().width * data.size.height / data.size.width;
        }
        Glide.with(this).load(data.image).placeholder(R.drawable.page_placeholder).into(image);
        TextView title = item.findViewById(R.id.page_browser_item_title);
        TextView subtitle = item.findViewById(R.id.page_browser_item_subtitle);
        title.setText(data.title);
        subtitle.setText(data.subtitle);
        title.setVisibility(imagesOnly ? View.GONE : View.VISIBLE);
        subtitle.setVisibility(imagesOnly ? View.GONE : View.VISIBLE);
        // The callback runs before dismiss. With a null callback, a tap still closes the browser.
        item.setOnClickListener(view -> {
            if (callback != null) callback.onItemClicked(position, data);
            dismiss();
        });
        return item;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set after super.onStart, once the dialog has a window, so that it fills the screen
        // instead of wrapping its content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
