package com.sollario.reader_sdk.component.object.content;

/**
 * The file content of a popup (article) page, told apart from an edition page's content so the
 * page fragment can show it as an article (PdfPageFragment.getPopupContentObject).
 */
public class PopupContentObject extends ByteContent {
}
