package com.sollario.feedapp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.feedapp.models.ContentFontStyles;
import com.sollario.feedapp.models.WebViewPage;
import com.sollario.feedapp.models.WebViewProperties;
import com.sollario.feedapp.utilities.ArticleUtils;

/**
 * Web view showing one article page: the page HTML gets its fonts, text size and metering filled
 * in by ArticleUtils; clicked links go to the UrlHandler with the page index.
 */
public class WebContentView extends WebView {
    UrlHandler urlHandler;
    MyPagerAdapter.WebViewScrollChangeListener scrollChangeListener;
    ContentFontStyles fontsData;
    String loginState = "", entitlements = "";
    float textSizeMultipler = 1f;
    private int startMeteringCount, maxMeteringPages, pageIndex;

    public WebContentView(Context context) {
        this(context, null);
    }

    public WebContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (urlHandler != null) {
                    urlHandler.loadUrl(url, pageIndex);
                }
                return true;
            }
        });
    }

    public void initialise(WebViewProperties properties, UrlHandler handler) {
        urlHandler = handler;
        fontsData = properties.fontsData;
        loginState = properties.loginState;
        entitlements = properties.entitlements;
        textSizeMultipler = properties.textSizeMultiplier;
        startMeteringCount = properties.meteringStartCount;
        maxMeteringPages = properties.meteringMaxCount;
    }

    /** Shows page {@code index}. */
    public void update(int index, WebViewPage page) {
        pageIndex = index;
        String html = ArticleUtils.applyFontsToContent(page.getHtml(), fontsData);
        html = ArticleUtils.setTextSizeMultipler(html, textSizeMultipler);
        html = ArticleUtils.checkMeteringString(html, String.valueOf(loginState), String.valueOf(entitlements),
                page.getAccessLevel(), startMeteringCount, maxMeteringPages);
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    /** Scales the page's text through its script, multiplyFontSize(x). */
    public void setTextSize(float textSize) {
        textSizeMultipler = textSize;
        evaluateJavascript("multiplyFontSize(" + textSize + ")", null);
    }

    public int getStartMeteringCount() {
        return startMeteringCount;
    }

    public void setStartMeteringCount(int startMeteringCount) {
        this.startMeteringCount = startMeteringCount;
    }

    public int getMaxMeteringPages() {
        return maxMeteringPages;
    }

    public void setMaxMeteringPages(int maxMeteringPages) {
        this.maxMeteringPages = maxMeteringPages;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (scrollChangeListener != null) {
            scrollChangeListener.onOverScroll(scrollX, scrollY, clampedX, clampedY);
        }
    }
}
