/*
 * Serves as the app's launch entry. It passes the configured site address to the main screen under
 * the GET_URL extra, then finishes so Back never returns here.
 */
package com.example.mybet

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Opens MainSubActivity on the site address from the settings (R.string.site_url). */
class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, MainSubActivity::class.java)
        intent.putExtra("GET_URL", getString(R.string.site_url))
        startActivity(intent)
        finish()
    }
}
