package com.sollario.reader_sdk.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * A pager adapter of fragments that keeps the fragments it currently shows, by position, and the
 * contents (L, a list of T) they show when the adapter is given them through setContents.
 */
public abstract class BasePagerAdapter<T, L extends List<T>> extends FragmentStatePagerAdapter {

    protected L mContents;

    /**
     * Holds only fragments between instantiateItem and destroyItem, including ones restored from
     * saved state.
     */
    private final SparseArray<Fragment> mFragments = new SparseArray<>();

    public BasePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // super returns a fragment restored from saved state, or a new one from getItem.
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped before super destroys it, so getExistingFragment never returns a destroyed
        // fragment.
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The fragment shown at this position, or null when none is made. */
    public Fragment getExistingFragment(int position) {
        // Null for positions the pager doesn't currently keep.
        return mFragments.get(position);
    }

    public L getContents() {
        return mContents;
    }

    public void setContents(L contents) {
        mContents = contents;
    }
}
