package com.example.mybet

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()
val site get() = app.getString(R.string.site_url)

/** Starts the app as Android's launcher does and returns the main screen that it opens. */
fun launchMain(): MainSubActivity {
    val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
    val main = Robolectric.buildActivity(MainSubActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    shadowOf(main).clearNextStartedActivities() // the permission request
    return main
}

val MainSubActivity.webView: WebView get() = findViewById(R.id.myWebView)

/** Loads [url] in [webView] and has the page report its title, as a page load does. */
fun visit(webView: WebView, url: String) {
    webView.loadUrl(url)
    webView.webChromeClient!!.onReceivedTitle(webView, "title")
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
