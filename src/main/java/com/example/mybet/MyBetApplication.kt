/*
 * Application.onCreate runs once per process before any activity, so OneSignal is set up before
 * the main screen asks it for anything.
 */
package com.example.mybet

import android.app.Application
import com.onesignal.OneSignal

/** Starts the OneSignal SDK, so that MainSubActivity.playerId() can read the player id. */
class MyBetApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        OneSignal.initWithContext(this)
        OneSignal.setAppId(getString(R.string.onesignal_app_id))
    }
}
