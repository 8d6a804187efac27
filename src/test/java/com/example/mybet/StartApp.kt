/*
 * Reads the launch activity from the manifest instead of naming it, so the start follows whatever
 * the package declares. Each step builds and sets up the activity from the intent the previous one
 * started, and the printed line gives the address the main WebView last loaded.
 */
package com.example.mybet

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: does Android's part under Robolectric. It starts the package's
 * launcher activity, follows the activity that it starts and prints the address its WebView loaded.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(activityClass(launch.component!!.className), launch).setup().get()
        // This is null if the launcher started nothing, and the next line then throws.
        val next = shadowOf(launcher).nextStartedActivity
        val main = Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()
        println("Main screen loaded: " + shadowOf(main.findViewById<WebView>(R.id.myWebView)).lastLoadedUrl)
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<Activity>
}
