/*
 * Holds the shared helpers for the Robolectric tests. They start screens the way the app chains
 * them, from LauncherActivity to MainSubActivity and from a redirect page to PlaySubActivity. They
 * also fake the page events a real WebView would fire. Tests rely on each helper leaving the
 * started-activity queue cleared or holding only what the helper's last step started.
 */
package com.example.mybet

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The flags that start a screen in a new, cleared task. */
const val NEW_CLEARED_TASK = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

/**
 * Read again on every access, so each test sees its own application and site string.
 */
val app get() = RuntimeEnvironment.getApplication()
val site get() = app.getString(R.string.site_url)

/** Starts the app as Android's launcher does and returns the main screen that it opens. */
fun launchMain(): MainSubActivity {
    val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
    val main = Robolectric.buildActivity(MainSubActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    // Empties the queue of what the main screen started at launch, so each test sees only the
    // starts it causes.
    shadowOf(main).clearNextStartedActivities() // the permission request
    return main
}

val MainSubActivity.webView: WebView get() = findViewById(R.id.myWebView)
val PlaySubActivity.webView: WebView get() = findViewById(R.id.myPlayWebView)

/** Opens a game page from the main screen as the app does and returns the game screen. */
fun openGame(): ActivityController<PlaySubActivity> {
    val main = launchMain()
    // A redirect page followed by another page is the sequence that starts the game screen.
    visit(main.webView, "$site/redirect")
    visit(main.webView, "$site/game/1")
    val game = Robolectric.buildActivity(PlaySubActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    // Runs the work that setup left posted on the main looper.
    ShadowLooper.idleMainLooper()
    return game
}

/** Loads [url] in [webView] and has the page report its title, as a page load does. */
fun visit(webView: WebView, url: String) {
    webView.loadUrl(url)
    webView.webChromeClient!!.onReceivedTitle(webView, "title")
}

/**
 * A main-frame GET with a user gesture and no headers, which is all that shouldOverrideUrlLoading
 * and onReceivedHttpError are given here.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
