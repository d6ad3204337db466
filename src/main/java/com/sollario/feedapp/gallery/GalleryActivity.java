/*
 * Shows a full-screen image gallery built from a list of Image objects and an optional RadiusStyle
 * passed in the launching intent. onCreate runs its steps in order: the intent is read so gallery
 * is filled before GalleryAdapter receives it, then views are found before listeners are attached
 * to them. Previous and next buttons move the ViewPager by one, and each page selection refreshes
 * their visibility. The bottom label opens a PageBrowserFragment grid of every image, and picking
 * one jumps the pager there. Every step catches Throwable and only prints it, so a failure leaves
 * a partly set-up screen instead of ending the activity.
 */
package com.sollario.feedapp.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.R;
import com.sollario.feedapp.models.Image;
import com.sollario.feedapp.models.RadiusStyle;
import com.sollario.feedapp.models.Size;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment.PagePickerData;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment.PagePickerSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends AppCompatActivity {

    private ViewPager galleryViewPager;
    private TextView bottomBarTextView;
    /**
     * Starts as an empty list, so size checks and the adapter work when the intent has no
     * "galleryItems" extra.
     */
    private List<Image> gallery = new ArrayList<>();
    private View nextButton, previousButton;
    /**
     * Stays null without the "backgroundRadiusStyle" extra and is passed to the page browser as
     * is.
     */
    private RadiusStyle radiusStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_gallery);
            handleIntent(getIntent());
            initViews();
            setupViewPager();
            setupGalleryPageBrowser();
            updatePageControl();
        } catch (Throwable t){ t.printStackTrace(); }
    }

    private void handleIntent(Intent intent){
        try {
            // The cast sits inside its own try, so a failure here keeps the empty list and setup
            // continues.
            if(intent.hasExtra("galleryItems"))
                gallery = (List<Image>)intent.getSerializableExtra("galleryItems");
        } catch (Throwable t) {t.printStackTrace();}
        // This read is outside the local try, so an exception here reaches onCreate's catch and
        // skips every later setup step.
        if(intent.hasExtra("backgroundRadiusStyle")) {
            radiusStyle = (RadiusStyle)intent.getSerializableExtra("backgroundRadiusStyle");
        }
    }

    private void initViews(){
        try {
            galleryViewPager = findViewById(R.id.gallery_viewpager);
            View pageControl = findViewById(R.id.page_control);
            previousButton = pageControl.findViewById(R.id.previous_button);
            nextButton = pageControl.findViewById(com.sollario.reader_sdk.R.id.next_button);
            bottomBarTextView = pageControl.findViewById(R.id.bottombar_text);
            ((ImageView)findViewById(R.id.back_button)).setOnClickListener(view -> finish());
        } catch (Throwable t){ t.printStackTrace(); }
    }

    private void setupViewPager(){
        try {
            GalleryAdapter adapter = new GalleryAdapter(getSupportFragmentManager(), gallery);
            galleryViewPager.setAdapter(adapter);
            galleryViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Only a page selection matters here: it re-evaluates which arrow buttons are
                    // shown for the new position.
                    updatePageControl();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Throwable t){ t.printStackTrace(); }
    }

    private void setupGalleryPageBrowser(){
        try {
            bottomBarTextView.setOnClickListener(view -> showGalleryPageBrowser());
            // At the first or last image the matching button is invisible and takes no touches,
            // and ViewPager clamps an out-of-range index to the valid range in any case.
            previousButton.setOnClickListener(view -> setViewPagerIndex(galleryViewPager.getCurrentItem()-1));
            nextButton.setOnClickListener(view -> setViewPagerIndex(galleryViewPager.getCurrentItem()+1));
        } catch (Throwable t){ t.printStackTrace(); }
    }

    private void updatePageControl(){
        try {
            // For example, with 5 images on item 0: hasNext is true and hasPrevious is false. The
            // next button shows when hasNext is true and the previous button when hasPrevious is
            // true.
            boolean hasNext = galleryViewPager.getCurrentItem() < gallery.size() - 1,
                    hasPrevious = galleryViewPager.getCurrentItem() > 0;
            // INVISIBLE rather than GONE keeps each button's space, so the label does not shift
            // when an arrow hides.
            int previousButtonVisibility = hasPrevious ? View.VISIBLE : View.INVISIBLE,
                    nextButtonVisibility = hasNext ? View.VISIBLE : View.INVISIBLE;

            // The label text is the same on every page; the position appears only in the browser's
            // title.
            bottomBarTextView.setText("View all Images");
            nextButton.setVisibility(nextButtonVisibility);
            previousButton.setVisibility(previousButtonVisibility);
        } catch (Throwable t){ t.printStackTrace(); }
    }

    private void showGalleryPageBrowser(){
        try {
            // An empty gallery opens no browser at all.
            if(gallery.isEmpty()) return;
            List<PagePickerData> pages = new ArrayList<>();
            for (int index = 0; index < gallery.size(); index++) {
                Image image = gallery.get(index);
                // Each entry's index is its gallery position, which the selection callback feeds
                // back to the pager. A size is set only when the image has properties.
                PagePickerData data = new PagePickerData(index, image.image, null, null);
                if(image.properties!=null){
                    data.size = new Size(image.properties.width, image.properties.height);
                }
                pages.add(data);
            }
            PagePickerSection section = new PagePickerSection("All", pages);
            List<PagePickerSection> sections = new ArrayList<>();
            sections.add(section);
            // currentPage is one-based for the title. On item 2 of 5 images the title reads "Image
            // 3 of 5", while the zero-based 2 is passed as the selected position.
            int currentPage = galleryViewPager.getCurrentItem()+1, pageCount = gallery.size();
            PageBrowserFragment
                    .getInstance(
                            String.format(Locale.getDefault(), "Image %d of %d", currentPage, pageCount),
                            sections,
                            galleryViewPager.getCurrentItem(),
                            true,
                            radiusStyle,
                            (position, pageSelected) -> {
                                // A null selection leaves the pager where it is.
                                if(pageSelected!=null){
                                    setViewPagerIndex(pageSelected.index);
                                }
                            })
                    .show(getSupportFragmentManager(), "GALLERYBROWSER");

        } catch (Throwable t){ t.printStackTrace(); }
    }

    private void setViewPagerIndex(int index){
        try {
            galleryViewPager.setCurrentItem(index, true);
        } catch (Throwable t){ t.printStackTrace(); }
    }
}
