/*
 * Tests the game screen reached through openGame. It covers the game WebView, the exit dialog, a
 * floating exit button that drags only after a hold and stays on screen, and the window size on
 * one display. touch sends synthetic events straight to the button, and the looper is advanced by
 * hand, so each test decides how long a hold lasts.
 */
package com.example.mybet

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaySubActivityTest {

    private val PlaySubActivity.button: View get() = findViewById(R.id.draggable_button)
    /**
     * The screen size in pixels sets the limits the button is clamped to.
     */
    private val maxX get() = app.resources.displayMetrics.widthPixels.toFloat()
    private val maxY get() = app.resources.displayMetrics.heightPixels.toFloat()

    /**
     * Every event uses down time 0 and the current uptime, with x and y relative to the view.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    /** Holds the button for 500 ms and drags it by (dx, dy). */
    private fun drag(button: View, dx: Float, dy: Float) {
        touch(button, MotionEvent.ACTION_DOWN, 0f, 0f)
        // 500 ms is past the hold time; buttonDragsOnlyAfterAHold shows that 400 ms is not.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        touch(button, MotionEvent.ACTION_MOVE, dx, dy)
        touch(button, MotionEvent.ACTION_UP, dx, dy)
    }

    @Test
    fun loadsTheGameAndReturnsOnlyFromTheExactDefaultPage() {
        val game = openGame().get()
        assertEquals("$site/game/1", shadowOf(game.webView).lastLoadedUrl)
        // Near matches stay on the game screen: the root without a slash, another page, and a
        // query.
        for (url in listOf(site, "$site/sport", "$site/?x=1")) {
            visit(game.webView, url)
            assertNull(url, shadowOf(game).nextStartedActivity)
        }
        // Only the site followed by exactly one slash returns to the main screen in a new cleared
        // task and destroys the game WebView.
        visit(game.webView, "$site/")
        val main = shadowOf(game).nextStartedActivity
        assertEquals(MainSubActivity::class.java.name, main.component!!.className)
        assertEquals(site, main.getStringExtra("GET_URL"))
        assertEquals(NEW_CLEARED_TASK, main.flags and NEW_CLEARED_TASK)
        assertTrue(shadowOf(game.webView).wasDestroyCalled())
    }

    @Test
    fun backDialogNoStaysYesCloses() {
        val game = openGame().get()
        game.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<Button>(R.id.btn_no).performClick()
        assertFalse(dialog.isShowing)
        game.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btn_yes).performClick()
        assertTrue(shadowOf(game.webView).wasDestroyCalled())
        assertTrue(game.isFinishing)
    }

    @Test
    fun exitButtonStartsTopRightAndATapAsksToLeave() {
        val button = openGame().get().button
        // The button starts at the top right, so x is the screen width less the button width.
        assertEquals(maxX - button.width, button.x)
        assertEquals(0f, button.y)
        // A down and up with no hold counts as a tap, which opens the exit dialog.
        touch(button, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(button, MotionEvent.ACTION_UP, 5f, 5f)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun buttonDragsOnlyAfterAHoldAndStaysOnScreen() {
        val button = openGame().get().button
        val start = button.x
        touch(button, MotionEvent.ACTION_DOWN, 0f, 0f)
        // 400 ms is under the hold time, so the move leaves the button where it was.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        touch(button, MotionEvent.ACTION_MOVE, -100f, 100f)
        assertEquals(start, button.x)
        assertEquals(0f, button.y)

        // A far drag is clamped: x becomes 0 and y becomes the screen height less the button
        // height. No dialog appears, because a drag is not a tap.
        drag(button, -5000f, 5000f)
        assertEquals(0f, button.x)
        assertEquals(maxY - button.height, button.y)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun positionSurvivesRecreationAndIsClampedOnAConfigurationChange() {
        val controller = openGame()
        drag(controller.get().button, -100f, 120f)
        val x = controller.get().button.x
        // The dragged position is kept across recreation. Starting from y 0, a drag of 120 leaves
        // y at 120.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals(x, controller.get().button.x)
        assertEquals(120f, controller.get().button.y)

        drag(controller.get().button, 0f, 5000f)
        // Shrinking the screen must pull a button at the bottom back inside; the asserts use 200
        // and 300 directly as the pixel limits.
        RuntimeEnvironment.setQualifiers("w200dp-h300dp")
        controller.configurationChange()
        ShadowLooper.idleMainLooper()
        val button = controller.get().button
        assertEquals(300f - button.height, button.y)
        assertEquals(200f - button.width, button.x)
    }

    @Test
    fun onlyA2200x2322ScreenFixesTheWindowTo1080x1920() {
        // The default screen keeps MATCH_PARENT; only the 2200 by 2322 qualifier fixes the window
        // at 1080 by 1920.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, openGame().get().window.attributes.width)
        RuntimeEnvironment.setQualifiers("w2200dp-h2322dp")
        val attributes = openGame().get().window.attributes
        assertEquals(1080, attributes.width)
        assertEquals(1920, attributes.height)
    }
}
