package com.example.mybet

import android.app.Activity
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainSubActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app as the launcher does and returns the main screen. */
    private fun launch(): MainSubActivity {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainSubActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainSubActivity::class.java, next).setup().get()
    }

    private val MainSubActivity.webView get() = findViewById<WebView>(R.id.myWebView)

    @Test
    fun startLoadsTheConfiguredSite() {
        val webView = launch().webView
        val shadow = shadowOf(webView)
        assertEquals(app.getString(R.string.site_url), shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("Mobile AMPApp/2.0"))
        assertNotNull(shadow.getJavascriptInterface("AndroidInterface"))
        webView.webChromeClient!!.onProgressChanged(webView, 40)
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        webView.webChromeClient!!.onProgressChanged(webView, 100)
        assertFalse(progress.isShowing)
    }
}
