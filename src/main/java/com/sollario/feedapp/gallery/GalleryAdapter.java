/*
 * Feeds a view pager one ImageFragment per gallery image. getItem puts the image URL into the
 * fragment's arguments under "image", and the fragment's view loads it with Glide, showing the
 * placeholder until it arrives. Only the current page is resumed.
 */
package com.sollario.feedapp.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.sollario.feedapp.R;
import com.sollario.feedapp.models.Image;

import java.util.List;

/** One page per gallery image. */
public class GalleryAdapter extends FragmentStatePagerAdapter {
    /**
     * Held by reference, not copied. getCount reads its size on each call, so a changed list needs
     * notifyDataSetChanged on the adapter.
     */
    private final List<Image> images;

    public GalleryAdapter(FragmentManager fragmentManager, List<Image> images) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.images = images;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        // The key must match the one ImageFragment reads, and requireArguments there throws for a
        // fragment that has no arguments.
        args.putString("image", images.get(position).image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    /** Shows one image, fitted to the page. */
    public static class ImageFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ImageView view = (ImageView) inflater.inflate(R.layout.item_gallery_image, container, false);
            Glide.with(this).load(requireArguments().getString("image")).placeholder(R.drawable.page_placeholder).into(view);
            return view;
        }
    }
}
