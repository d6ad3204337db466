package com.sollario.reader_sdk.component.object.content;

import androidx.room.Entity;

/**
 * A popup (article) page of an edition, stored in the PopupPage table.
 */
@Entity
public class PopupPage extends BaseReaderPage {
}
