package com.sollario.reader_sdk.component.listener;

import android.view.View;

/**
 * Told when the item at position of a list (e.g. a page browser thumbnail) is tapped.
 */
public interface OnClickedIndexListener {
    /**
     * v is the tapped view; position is its index in the list.
     */
    void onClick(View v, int position);
}
