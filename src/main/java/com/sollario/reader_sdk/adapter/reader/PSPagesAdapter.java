package com.sollario.reader_sdk.adapter.reader;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfDPSPageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfPageFragment;

/**
 * Makes the reader's page fragments: a spread (two pages side by side) in a PSPdfDPSPageFragment,
 * a single page in a PSPdfPageFragment. Each gets its group's id (a spread's page ids joined with
 * "{|}"), the group and its page type.
 */
public class PSPagesAdapter extends PagesAdapter {

    public PSPagesAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    protected Fragment createFragment(PageGroup pageGroup) {
        // A spread of two pages gets the dual page fragment.
        Fragment fragment = pageGroup.isDualPage() ? new PSPdfDPSPageFragment() : new PSPdfPageFragment();
        Bundle args = new Bundle();
        args.putString("arg_contentId", pageGroup.getId());
        // The group itself travels in the arguments, as a Parcelable.
        args.putParcelable("arg_content", pageGroup);
        // The page type is read from the group's getPage().
        args.putString("arg_page_type", pageGroup.getPage().getPageType());
        fragment.setArguments(args);
        return fragment;
    }
}
