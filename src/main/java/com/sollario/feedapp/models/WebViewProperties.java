/*
 * Holds the settings for a web view screen as Gson reads them from JSON, each field bound to the
 * key named in its SerializedName. @Expose keeps every field included when Gson is built to
 * serialize only exposed fields. The class is Serializable, so the whole object can travel in an
 * Intent extra, provided RadiusStyle, Cookies and ContentFontStyles are serializable too. Keys
 * missing from the JSON leave Java defaults: null for objects and strings, false, 0 and 0f.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WebViewProperties implements Serializable {

    @SerializedName("toolbarIconColor")
    @Expose
    public String toolbarIconColor;

    @SerializedName("toolbarColor")
    @Expose
    public String toolbarColor;

    @SerializedName("headerCornerRadiusStyle")
    @Expose
    public RadiusStyle headerCornerRadiusStyle;

    @SerializedName("footerCornerRadiusStyle")
    @Expose
    public RadiusStyle footerCornerRadiusStyle;

    @SerializedName("userToken")
    @Expose
    public String userToken;

    @SerializedName("loginState")
    @Expose
    public String loginState;

    @SerializedName("entitlements")
    @Expose
    public String entitlements;

    @SerializedName("canAccessEditionWithPurchases")
    @Expose
    public boolean canAccessEditionWithPurchases;

    @SerializedName("iconFolder")
    @Expose
    public String iconFolder;

    @SerializedName("meterFreeArticles")
    @Expose
    public boolean meterFreeArticles;

    /**
     * The annotation string must match the JSON key exactly, including its spelling, so the field
     * name can change only while this string stays unchanged.
     */
    @SerializedName("jumpToLoginOnMeteringExceded")
    @Expose
    public boolean jumpToLoginOnMeteringExceded;

    @SerializedName("cookies")
    @Expose
    public Cookies cookies;

    @SerializedName("bottomNavigationLabel")
    @Expose
    public String bottomNavigationLabel;

    @SerializedName("hasPageBrowser")
    @Expose
    public boolean hasPageBrowser;

    @SerializedName("pageBrowserTitleString")
    @Expose
    public String pageBrowserTitleString;

    @SerializedName("meteringStartCount")
    @Expose
    public int meteringStartCount;

    @SerializedName("meteringMaxCount")
    @Expose
    public int meteringMaxCount;

    @SerializedName("startIndex")
    @Expose
    public int startIndex;

    @SerializedName("textSizeMultiplier")
    @Expose
    public float textSizeMultiplier;

    /**
     * The JSON key "fonts" maps to a field with a different Java name, fontsData.
     */
    @SerializedName("fonts")
    @Expose
    public ContentFontStyles fontsData;
}
