package com.sollario.feedapp;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.sollario.feedapp.models.ContentFontStyles;
import com.sollario.feedapp.models.WebViewPage;

import java.util.ArrayList;

/** One web view (WebContentView) per article page; the live ones are kept in containers by position. */
public class MyPagerAdapter extends PagerAdapter {

    /** Scrolling inside a page, for showing and hiding the bars. */
    public interface WebViewScrollChangeListener {
        void onScrollChange(int scrollX, int scrollY, int oldScrollX, int oldScrollY);

        void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    private ArrayList<WebViewPage> webViewPages = new ArrayList<>();
    private String loginState, entitlements;
    private boolean canAccessEditionWithPurchases, meterFreeArticles, jumpToLoginOnMeteringExceded;
    private ContentFontStyles fontsData;
    private float textSizeMultipler = 1f;
    private int startMeteringCount, maxMeteringPages, startIndex;
    private UrlHandler handlerInterface;
    private WebViewScrollChangeListener webViewScrollChangeListener;
    private final SparseArray<WebView> containers = new SparseArray<>();

    @Override
    public int getCount() {
        return webViewPages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        WebContentView webView = new WebContentView(container.getContext());
        webView.urlHandler = handlerInterface;
        webView.scrollChangeListener = webViewScrollChangeListener;
        webView.fontsData = fontsData;
        webView.loginState = loginState;
        webView.entitlements = entitlements;
        webView.textSizeMultipler = textSizeMultipler;
        webView.setStartMeteringCount(startMeteringCount);
        webView.setMaxMeteringPages(maxMeteringPages);
        webView.update(position, webViewPages.get(position));
        container.addView(webView);
        containers.put(position, webView);
        return webView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        containers.remove(position);
        container.removeView((View) object);
        ((WebView) object).destroy();
    }

    public ArrayList<WebViewPage> getWebViewPages() { return webViewPages; }
    public void setWebViewPages(ArrayList<WebViewPage> webViewPages) { this.webViewPages = webViewPages; }
    public String getLoginState() { return loginState; }
    public void setLoginState(String loginState) { this.loginState = loginState; }
    public String getEntitlements() { return entitlements; }
    public void setEntitlements(String entitlements) { this.entitlements = entitlements; }
    public boolean getCanAccessEditionWithPurchases() { return canAccessEditionWithPurchases; }
    public void setCanAccessEditionWithPurchases(boolean value) { canAccessEditionWithPurchases = value; }
    public boolean getMeterFreeArticles() { return meterFreeArticles; }
    public void setMeterFreeArticles(boolean meterFreeArticles) { this.meterFreeArticles = meterFreeArticles; }
    public boolean getJumpToLoginOnMeteringExceded() { return jumpToLoginOnMeteringExceded; }
    public void setJumpToLoginOnMeteringExceded(boolean value) { jumpToLoginOnMeteringExceded = value; }
    public ContentFontStyles getFontsData() { return fontsData; }
    public void setFontsData(ContentFontStyles fontsData) { this.fontsData = fontsData; }
    public float getTextSizeMultipler() { return textSizeMultipler; }
    public void setTextSizeMultipler(float textSizeMultipler) { this.textSizeMultipler = textSizeMultipler; }
    public int getStartMeteringCount() { return startMeteringCount; }
    public void setStartMeteringCount(int startMeteringCount) { this.startMeteringCount = startMeteringCount; }
    public int getMaxMeteringPages() { return maxMeteringPages; }
    public void setMaxMeteringPages(int maxMeteringPages) { this.maxMeteringPages = maxMeteringPages; }
    public int getStartIndex() { return startIndex; }
    public void setStartIndex(int startIndex) { this.startIndex = startIndex; }
    public UrlHandler getHandlerInterface() { return handlerInterface; }
    public void setHandlerInterface(UrlHandler handlerInterface) { this.handlerInterface = handlerInterface; }
    public WebViewScrollChangeListener getWebViewScrollChangeListener() { return webViewScrollChangeListener; }
    public void setWebViewScrollChangeListener(WebViewScrollChangeListener listener) { webViewScrollChangeListener = listener; }
    public SparseArray<WebView> getContainers() { return containers; }
}
