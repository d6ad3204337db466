package com.sollario.reader_sdk.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.component.object.content.IContent;

import java.io.Serializable;
import java.util.List;

/**
 * The pages of a tabbed screen (TabbedFragmentsActivity): one fragment per content, titled with
 * the content's id. Screens give their own fragment for a content by overriding createFragment;
 * each fragment gets arg_contentId and, when the content is serializable, arg_content.
 */
public class PSContentAdapter extends BasePagerAdapter<IContent, List<IContent>> {

    public PSContentAdapter(FragmentManager fragmentManager, List<IContent> contents) {
        super(fragmentManager);
        mContents = contents;
    }

    @Override
    public Fragment getItem(int position) {
        IContent content = mContents.get(position);
        Fragment fragment = createFragment(content);
        Bundle args = new Bundle();
        args.putString("arg_contentId", content.getId());
        // Only serializable contents travel whole; other fragments get just the id.
        if (content instanceof Serializable) {
            args.putSerializable("arg_content", (Serializable) content);
        }
        fragment.setArguments(args);
        return fragment;
    }

    protected Fragment createFragment(IContent content) {
        // Without an override each page is a blank Fragment.
        return new Fragment();
    }

    @Override
    public int getCount() {
        // A null list means no pages.
        return mContents != null ? mContents.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContents.get(position).getId();
    }
}
