/*
 * Checks that launching the main screen prints the OneSignal player id held in the SDK's stored
 * preferences. Standard output is swapped for a buffer only while launching and is restored in
 * finally, so the console comes back even if the launch throws.
 */
package com.example.mybet

import android.content.Context
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** In a JVM of its own (pom.xml: reuseForks false): the OneSignal SDK keeps its state in statics. */
@RunWith(RobolectricTestRunner::class)
class PushIdTest {
    @Test
    fun printsThePlayerIdThatTheSdkHolds() {
        // Where the SDK keeps the player id that its server gave this device.
        app.getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit().putString("GT_PLAYER_ID", "player-1").commit()
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            launchMain()
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString().contains("OneSignal Player ID: player-1"))
    }
}
