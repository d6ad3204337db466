package com.sollario.feedapp

import android.app.Activity

/** The screen ReaderHolderView's button opens: a plain, empty test screen. */
class Test : Activity()
