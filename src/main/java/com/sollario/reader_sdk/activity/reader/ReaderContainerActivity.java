package com.sollario.reader_sdk.activity.reader;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.BaseActivity;

/**
 * The screen the reader opens in (started by PSReaderLoader). ReaderManager counts these screens
 * and takes the first one as its parent.
 */
public class ReaderContainerActivity extends BaseActivity {

    @Override
    public int getLayout() {
        return R.layout.ps_reader_container;
    }
}
