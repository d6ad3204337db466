/*
 * Shows a web page in an in-app WebView, driven by intent extras: "url" gives the address,
 * "customNavBar" picks the toolbar layout, "webBrowser" picks the cache policy, and "cookies" may
 * carry one cookie to set before loading. onCreate inflates the layout, configures the toolbar,
 * buttons, WebView settings and cookie, then loads the URL. Certificate errors go to a dialog, and
 * toolbar taps go to a single click dispatcher. Back, up and the toolbar back button all walk the
 * WebView history before leaving the screen.
 */
package com.sollario.feedapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.sollario.feedapp.models.Cookies
import com.sollario.utilities.NetworkUtils

class webview : AppCompatActivity() {
    /**
     * Each of these getters calls findViewById on every access, so they only return views after
     * setContentView has run in onCreate.
     */
    private val webview2: WebView get() = findViewById(R.id.webview2)
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val close_btn: View get() = findViewById(R.id.close_btn)
    private val toolbar_prevpage: View get() = findViewById(R.id.toolbar_prevpage)
    private val toolbar_nextpage: View get() = findViewById(R.id.toolbar_nextpage)
    private val toolbar_backBtn: View get() = findViewById(R.id.toolbar_backBtn)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // When the intent has no extras, all four values are null; the isWebBrowser!! below
            // then throws, the catch at the end of onCreate prints it, and no URL is loaded.
            val inputUrl  = intent.extras?.getString("url")
            val customNavBar = intent.extras?.getBoolean("customNavBar",false)
            val isWebBrowser = intent.extras?.getBoolean("webBrowser",false)
            var cookiesIn = intent.extras?.getSerializable("cookies")

          // Must come before setupActionBar and setupViews, which look up views from this layout.
          setContentView(R.layout.activity_webview)
            setupActionBar()
            setupViews(customNavBar)
          // Page start and finish are only logged; certificate errors are handed to
          // handleSslError, which decides through a dialog.
          webview2.webViewClient = object : WebViewClient() {

                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    handleSslError(view, handler, error)
                }
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.d("Riley", "Page Loading $url")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d("Riley", "Page done $url")
                }
            }

          webview2.settings.javaScriptCanOpenWindowsAutomatically = true
          webview2.settings.useWideViewPort = false
          webview2.settings.loadsImagesAutomatically = true
          webview2.settings.domStorageEnabled = true
          webview2.settings.allowFileAccess = true
          webview2.settings.javaScriptEnabled = true


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              webview2.settings.offscreenPreRaster = true
            }
            // Offline, both modes use LOAD_CACHE_ELSE_NETWORK. Online, browser mode uses
            // LOAD_DEFAULT, while other mode uses LOAD_NO_CACHE and lays text out in a single
            // column.
            if(isWebBrowser!!){
              webview2.settings.cacheMode = (if (!NetworkUtils.isConnected(this)) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT)
            }else
            {
              webview2.settings.layoutAlgorithm =  WebSettings.LayoutAlgorithm.SINGLE_COLUMN
              webview2.settings.cacheMode = (if (!NetworkUtils.isConnected(this)) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_NO_CACHE)
            }
            // The cookie is set only if the URL text contains the cookie's domain, and its path is
            // "/" or also appears in the URL. Both checks are substring matches on the whole URL.
            if(cookiesIn is Cookies){
                if(inputUrl.toString().contains(cookiesIn.domain)){
                    if( (cookiesIn.path=="/" || inputUrl.toString().contains(cookiesIn.path)) ) {
                        val cookieManager = CookieManager.getInstance()
                        val name = cookiesIn.name
                        val value = cookiesIn.value
                        val sameSite = cookiesIn.sameSite
                        val secure = cookiesIn.secure
                        val expires = cookiesIn.expires
                        cookieManager.acceptCookie()
                        // Builds a Set-Cookie style string, appending only the optional fields
                        // that are non-null. For example, name sid, value 42, sameSite Lax, no
                        // expiry and secure true give "sid=42; SameSite=Lax; Secure".
                        var cookie = "$name=$value"
                        sameSite?.let { cookie += "; SameSite=$it" }
                        expires?.let { cookie += "; Expires=$it" }
                        secure?.let { if (it) cookie += "; Secure" }
                        // Stored against the full input URL before loadUrl below, so the first
                        // request can carry it.
                        cookieManager.setCookie(inputUrl, cookie)
                        cookieManager.setAcceptThirdPartyCookies(webview2, true)
                    }
                }
            }
            // A null inputUrl becomes the text "null" through toString.
            webview2.loadUrl(inputUrl.toString())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              webview2.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Installs the layout's toolbar as the action bar with no title and no home/up arrow. A
     * missing action bar makes ab!! throw, and the catch prints the exception.
     */
    private fun setupActionBar() {
        try {
            setSupportActionBar(toolbar)
            val ab = supportActionBar
            ab!!.setHomeButtonEnabled(false)
            ab.setDisplayHomeAsUpEnabled(false)
            ab.title = ""
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Exactly one layout is active. Custom mode shows close, previous and next buttons and hides
     * the back button; otherwise only the back button is shown. Hidden buttons also lose their
     * listener. A null customNavBar throws at !!, so the buttons keep their layout state.
     */
    private fun setupViews(customNavBar:Boolean?) {
        try {
            val onClickListener = View.OnClickListener { view -> onBtnClicked(view) }
            if (customNavBar!!) {
              close_btn.visibility = View.VISIBLE
              close_btn.setOnClickListener(onClickListener)
              toolbar_prevpage.visibility = View.VISIBLE
              toolbar_prevpage.setOnClickListener(onClickListener)
              toolbar_nextpage.visibility = View.VISIBLE
              toolbar_nextpage.setOnClickListener(onClickListener)

              toolbar_backBtn.visibility = View.GONE
              toolbar_backBtn.setOnClickListener(null)

            } else {
              close_btn.visibility = View.GONE
              close_btn.setOnClickListener(null)
              toolbar_prevpage.visibility = View.GONE
              toolbar_prevpage.setOnClickListener(null)
              toolbar_nextpage.visibility = View.GONE
              toolbar_nextpage.setOnClickListener(null)

              toolbar_backBtn.visibility = View.VISIBLE
              toolbar_backBtn.setOnClickListener(onClickListener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The SSL handler is settled only when the user taps a button. Both buttons call cancel.
     */
    private fun handleSslError(view: WebView?, sslHandler: SslErrorHandler?, error: SslError?) {
        try {
            //showing an alert
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.Warning)
            builder.setMessage(R.string.notification_error_ssl_cert_invalid)
            builder.setPositiveButton(R.string.Continue, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    try {
                        // a page whose certificate is not valid is not loaded: the screen stays
                        sslHandler?.cancel()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }

                }
            })
            builder.setNegativeButton(R.string.Cancel, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    try {
                        sslHandler?.cancel()

                        // Goes through the overridden onBackPressed, so with WebView history this
                        // returns to the previous page instead of closing the screen.
                        onBackPressed()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }

                }
            })
            val alertDialog = builder.create()
            alertDialog.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shared listener for all four toolbar buttons, dispatched by view id. Previous and next only
     * move within the WebView history and do nothing at its ends. Close always finishes, while
     * back may leave the screen.
     */
    private fun onBtnClicked(view: View) {
        try {
            when (view.id) {
              R.id.toolbar_backBtn -> onBackPressed()

              R.id.toolbar_nextpage -> {
                    if (webview2 != null && webview2.canGoForward()) {
                      webview2.goForward()
                    }
                }

              R.id.toolbar_prevpage -> {
            if (webview2 != null && webview2.canGoBack()) {
              webview2.goBack()
                }
                }
              R.id.close_btn -> finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * With history, one press goes back one page. For example, after loading A then B, the first
     * press shows A and the second leaves through the default back handling.
     */
    override fun onBackPressed() {
        if (webview2 != null && webview2.canGoBack()) {
          webview2.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
