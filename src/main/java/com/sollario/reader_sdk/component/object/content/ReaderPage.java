package com.sollario.reader_sdk.component.object.content;

import androidx.room.Entity;

/**
 * A PDF page of an edition, stored in the ReaderPage table.
 */
@Entity
public class ReaderPage extends BaseReaderPage {
}
