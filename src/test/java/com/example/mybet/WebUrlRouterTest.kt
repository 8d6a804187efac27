/*
 * Tests WebUrlRouter.handleExternally on its own, with the application as context. It returns true
 * when a URL belongs outside the WebView and then starts an ACTION_VIEW intent for it in a new
 * task. routesOut ties the return value to whether an activity actually started, so each case
 * checks both at once. The cases cover custom schemes, intent: URLs, listed chat hosts with exact
 * host matching, in-page URLs, and a link that no app can take.
 */
package com.example.mybet

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebUrlRouterTest {

    private fun routesOut(url: String): Boolean {
        val handled = WebUrlRouter.handleExternally(app, url)
        val started = shadowOf(app).nextStartedActivity
        // Fails with the url as the message when the return value and the start disagree.
        assertEquals(url, handled, started != null)
        if (started != null) {
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        return handled
    }

    @Test
    fun outsideSchemesGoToOtherApps() {
        for (url in listOf("tel:0812345678", "MAILTO:a@b.com", "line://ti/p/x", "tg://resolve?domain=x",
                "market://details?id=x", "unknownapp://open")) {
            assertTrue(url, routesOut(url))
        }
        assertTrue(WebUrlRouter.handleExternally(app, "intent://open?x=1#Intent;scheme=chat;package=com.example.chat;end"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("chat://open?x=1", started.dataString)
        assertEquals("com.example.chat", started.`package`)
    }

    @Test
    fun listedHostsAndTheirSubdomainsGoOutButLookAlikesStay() {
        for (url in listOf("https://line.me/R/ti/p/x", "http://liff.line.me/x", "HTTPS://T.ME/support")) {
            assertTrue(url, routesOut(url))
        }
        // The host must equal a listed host or end in a dot plus it. A listed name as a prefix, a
        // listed host as the left part, a listed name in the path, or an empty host does not
        // count.
        for (url in listOf("https://evilline.me/x", "https://line.me.evil.com/x", "https://example.com/t.me", "http:///path")) {
            assertFalse(url, routesOut(url))
        }
    }

    @Test
    fun webPagesAndRelativeUrlsStayInTheWebView() {
        for (url in listOf("", "  ", "/casino", "casino/live", "javascript:void(0)", "ABOUT:blank",
                "data:text/html,hi", "blob:https://a.com/1", "$site/sport")) {
            assertFalse(url, routesOut(url))
        }
        // Null is accepted and stays in the WebView.
        assertFalse(WebUrlRouter.handleExternally(app, null))
    }

    @Test
    fun withNoAppToTakeItWebLinksFallBackButCustomSchemesCountAsHandled() {
        // With activity checks on, no app resolves the links. Web links return false so the
        // WebView loads them, while custom schemes still return true, and nothing starts either
        // way.
        shadowOf(app).checkActivities(true)
        assertFalse(WebUrlRouter.handleExternally(app, "https://t.me/support"))
        assertFalse(WebUrlRouter.handleExternally(app, "HTTPS://line.me/x"))
        assertTrue(WebUrlRouter.handleExternally(app, "tg://resolve?domain=x"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bothScreensRouteMainFrameLinksOnly() {
        for (webView in listOf(launchMain().webView, openGame().get().webView)) {
            val client = webView.webViewClient
            // Subframe requests are never routed, not even tel: links.
            assertFalse(client.shouldOverrideUrlLoading(webView, request("tel:1", mainFrame = false)))
            assertFalse(client.shouldOverrideUrlLoading(webView, request("$site/slot")))
            assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:1")))
            assertEquals("tel:1", shadowOf(app).nextStartedActivity.dataString)
            // The String overload routes links the same way as the request overload.
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.me/x"))
            assertEquals("https://t.me/x", shadowOf(app).nextStartedActivity.dataString)
        }
    }
}
