/*
 * Drives the main screen under Robolectric through the helpers in TestSupport. Each test launches
 * it the way the launcher does, then feeds its WebView, chrome client, back key, permission flow
 * and JavaScript bridge by hand and checks which activity or URL results. Robolectric's shadows
 * record loaded URLs, history, started intents and dialogs, so the assertions read recorded state
 * rather than rendered output. Several tests rely on ShadowAlertDialog.getLatestAlertDialog
 * returning the dialog the previous step just opened, so every click must come right after the
 * step that shows it.
 */
package com.example.mybet

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.WebResourceResponse
import android.widget.Button
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainSubActivityTest {

    /**
     * Removes and returns the oldest intent this activity started, so each call sees the next one,
     * or null when none is left.
     */
    private fun MainSubActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * A link handed to another app shows up as a plain ACTION_VIEW intent whose data is exactly
     * the given url.
     */
    private fun assertOpensOutside(activity: MainSubActivity, url: String) {
        val intent = activity.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun startLoadsTheConfiguredSite() {
        // The manifest must name LauncherActivity as the launch entry, so the path launchMain
        // takes matches a real app start.
        assertEquals(LauncherActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val webView = launchMain().webView
        val shadow = shadowOf(webView)
        assertEquals(site, shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("Mobile AMPApp/2.0"))
        assertNotNull(shadow.getJavascriptInterface("AndroidInterface"))
        // Progress below 100 shows a progress dialog and 100 hides that same dialog, which is why
        // the test keeps the reference instead of looking it up again.
        webView.webChromeClient!!.onProgressChanged(webView, 40)
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        webView.webChromeClient!!.onProgressChanged(webView, 100)
        assertFalse(progress.isShowing)
    }

    @Test
    fun backGoesBackOnlyToARealPage() {
        val activity = launchMain()
        val shadow = shadowOf(activity.webView)
        // With two real pages in history, Back calls goBack once and no exit dialog appears.
        shadow.pushEntryToHistory(site)
        shadow.pushEntryToHistory("$site/sport")
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun exitDialogNoStaysYesCloses() {
        val activity = launchMain()
        val shadow = shadowOf(activity.webView)
        // An about:blank entry before the current page means there is no real page to return to,
        // so Back opens the exit dialog instead of going back.
        shadow.pushEntryToHistory("about:blank")
        shadow.pushEntryToHistory("$site/sport")
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<Button>(R.id.btn_no).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        // The raw key-event route, down then up, must also reach the exit dialog, not only
        // onBackPressed.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btn_yes).performClick()
        // Choosing yes destroys the WebView and finishes the activity without ever calling goBack.
        assertEquals(0, shadow.goBackInvocations)
        assertTrue(shadow.wasDestroyCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun earlierRefusalExplainsAndAsksAgain() {
        // Marks notifications as refused once before, so launch first shows an explanation and
        // asks only after its positive button is pressed.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val activity = launchMain()
        assertNull(shadowOf(activity).lastRequestedPermission)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running the main looper lets any posted work finish before the request is checked.
        ShadowLooper.idleMainLooper()
        assertNotNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun asksForTheDeclaredPermissionAndAfterAPermanentRefusalLeadsToTheAppSettings() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // The runtime request can only be made if the manifest declares POST_NOTIFICATIONS.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in info.requestedPermissions!!)
        val activity = launchMain()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // A denial while the rationale flag is false counts as permanent, so a non-cancelable
        // dialog pointing to the app settings follows.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        // Back on this dialog must leave it showing, because it cannot be cancelled.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val settings = activity.nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen is aimed at this package through a package: URI.
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun titlesOfStoreChatAndTelegramPagesOpenOutsideAndReload() {
        val activity = launchMain()
        val webView = activity.webView
        // When the /peer2pay page reports its title, the store listing opens outside and the
        // WebView reloads the site root.
        visit(webView, "$site/peer2pay")
        assertOpensOutside(activity, "https://play.google.com/store/apps/details?id=com.snocko.peer2pay")
        assertEquals(site, shadowOf(webView).lastLoadedUrl)

        visit(webView, "$site/casino/live")
        // An ordinary page like /casino/live starts nothing, and the later outside links reload
        // this page rather than the root.
        assertNull(activity.nextStarted())
        visit(webView, "https://line.me/ti/p/abc")
        assertOpensOutside(activity, "https://line.me/ti/p/abc")
        assertEquals("$site/casino/live", shadowOf(webView).lastLoadedUrl)

        visit(webView, "tg:resolve?domain=support")
        assertOpensOutside(activity, "https://t.me/support")
        assertEquals("$site/casino/live", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageAfterARedirectOpensTheGameScreen() {
        val activity = launchMain()
        // The redirect page only arms the next page. Nothing opens yet; the next page goes to
        // PlaySubActivity with its address in EXTRA_URL and the site in DEFAULT_URL, and the main
        // WebView returns to the site.
        visit(activity.webView, "$site/redirect?game=7")
        assertNull(activity.nextStarted())
        visit(activity.webView, "https://games.example/play/7")
        val game = activity.nextStarted()!!
        assertEquals(PlaySubActivity::class.java.name, game.component!!.className)
        assertEquals("https://games.example/play/7", game.getStringExtra("EXTRA_URL"))
        assertEquals(site, game.getStringExtra("DEFAULT_URL"))
        assertEquals(site, shadowOf(activity.webView).lastLoadedUrl)
        // The arming is used up, so a later page does not open another game screen.
        visit(activity.webView, "$site/promo")
        assertNull(activity.nextStarted())
    }

    @Test
    fun popupGoesOutsideOrToTheGameScreen() {
        val activity = launchMain()
        // Each pair is a popup target and whether it should leave the app (true) or open the game
        // screen (false).
        for ((url, outside) in listOf("https://t.me/x" to true, "$site/game/3" to false)) {
            // onCreateWindow hands its new popup WebView back through this transport, and
            // returning true claims the window.
            val transport = activity.webView.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
            assertTrue(activity.webView.webChromeClient!!.onCreateWindow(activity.webView, false, true, message))
            val popup = transport.webView
            // The popup keeps about:blank; the first real URL is taken over and routed.
            assertFalse(popup.webViewClient.shouldOverrideUrlLoading(popup, request("about:blank")))
            assertTrue(popup.webViewClient.shouldOverrideUrlLoading(popup, request(url)))
            // Runs posted work so the popup is destroyed and the start is recorded before the
            // checks.
            ShadowLooper.idleMainLooper()
            assertTrue(shadowOf(popup).wasDestroyCalled())
            val started = activity.nextStarted()!!
            if (outside) assertEquals(url, started.dataString)
            else assertEquals(url, started.getStringExtra("EXTRA_URL"))
        }
    }

    @Test
    fun fileChooserHandsThePickedFilesToThePage() {
        val main = launchMain()
        val game = openGame().get()
        // Both screens use the same chooser flow: an ACTION_GET_CONTENT request for a result,
        // whose returned data URI reaches the page's callback as a one-element array.
        for ((activity, webView) in listOf(main to main.webView, game to game.webView)) {
            var picked: Array<Uri>? = null
            webView.webChromeClient!!.onShowFileChooser(webView, { picked = it }, null)
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            val file = Uri.parse("content://files/1")
            shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(file))
            assertArrayEquals(arrayOf(file), picked)
        }
    }

    @Test
    fun closeWindowFromThePageRestartsTheMainScreen() {
        val activity = launchMain()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidInterface") as MainSubActivity.WebAppInterfaceInWebView
        // Any other event name is ignored; only CLOSE_WINDOW restarts the main screen.
        bridge.onEventFromWebsite("OTHER")
        assertNull(shadowOf(app).nextStartedActivity)
        bridge.onEventFromWebsite("CLOSE_WINDOW")
        // The restart is recorded on the application's shadow rather than the activity's, and its
        // new-task and clear-task flags drop the old screens.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainSubActivity::class.java.name, restart.component!!.className)
        assertEquals(site, restart.getStringExtra("GET_URL"))
        assertEquals(NEW_CLEARED_TASK, restart.flags and NEW_CLEARED_TASK)
    }

    @Test
    fun error502ReloadsTheSite() {
        val activity = launchMain()
        val webView = activity.webView
        // Builds an HTTP error response with the given status for the page's own main-frame
        // request.
        fun fail(code: Int) = webView.webViewClient.onReceivedHttpError(webView, request("$site/x"),
            WebResourceResponse("text/html", "utf-8", code, "error", emptyMap(), null))
        webView.loadUrl("$site/x")
        // A 404 leaves the failed page loaded; only a 502 loads the site root again.
        fail(404)
        assertEquals("$site/x", shadowOf(webView).lastLoadedUrl)
        fail(502)
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
    }
}
