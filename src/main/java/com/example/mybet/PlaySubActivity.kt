/*
 * Hosts a WebView that loads a URL passed in the launching intent, with a draggable button
 * floating over it that opens an exit-confirmation dialog. onCreate checks the screen size,
 * inflates the layout, then calls webView() to set up the page and draggableButton() to wire up
 * the touch handling. The chrome client shows a progress dialog while pages load, passes picked
 * files back to the page, and switches to MainSubActivity once the page URL becomes the default
 * URL plus a trailing slash. The button position lives in savedX and savedY, which are written on
 * each touch release and on state restore. That position is clamped to the screen size minus the
 * button size whenever layout or configuration changes.
 */
package com.example.mybet

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.window.layout.WindowInfoTracker

class PlaySubActivity : ComponentActivity() {
    /**
     * Filled from the EXTRA_URL intent extra in webView() and loaded once at the end of that
     * method.
     */
    private var url = ""
    private lateinit var myPlayWebView : WebView
    /**
     * Base URL with everything from "?app" onward removed, compared against each page URL to
     * decide when to leave this screen.
     */
    private var urlDefault = ""
    /**
     * Set to true by the delayed runnable 500 ms after a touch starts; dragging only happens while
     * it is true.
     */
    var isLongPress = false
    /**
     * Offset from the finger to the button's top-left corner, taken on ACTION_DOWN so the button
     * does not jump to the finger while dragging.
     */
    private var dX = 0f
    private var dY = 0f
    private var isDragging = false
    private lateinit var draggableButton: ImageButton
    val handler = Handler()
    /**
     * Screen and button sizes in pixels that bound every clamp; the button size is refreshed
     * asynchronously after layout.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private var buttonWidth = 0
    private var buttonHeight = 0
    /**
     * Last known button position, or null before the first release or restore, in which case the
     * button goes to the top-right corner.
     */
    var savedX: Float? = null
    var savedY: Float? = null

    private lateinit var windowInfoTracker: WindowInfoTracker

    @OptIn(ExperimentalStdlibApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // create an instance of the WindowInfoTracker class:
        windowInfoTracker = WindowInfoTracker.getOrCreate(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        windowInfoTracker.windowLayoutInfo(this)
        val screen = getScreenSize() // in pixel

        // Only when the display reports exactly 2200 by 2322 pixels is the window forced to 1080
        // by 1920.
        if (screen.first == 2200 && screen.second == 2322) {
            setFixedScreenSize(1080, 1920) // Lock to a fixed portrait resolution
        }

        setContentView(R.layout.activity_play_sub)
        myPlayWebView = findViewById(R.id.myPlayWebView)
        draggableButton = findViewById(R.id.draggable_button)
        webView()
        draggableButton()
    }

    override fun onBackPressed() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_back_dialog, null)
        val alertDialog = AlertDialog.Builder(this).setView(dialogView).create()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnNo = dialogView.findViewById<Button>(R.id.btn_no)
        val btnYes = dialogView.findViewById<Button>(R.id.btn_yes)

        btnNo.setOnClickListener {
            alertDialog.dismiss() // Close the dialog
        }

        btnYes.setOnClickListener {
            myPlayWebView.destroy()
            alertDialog.dismiss()
            super.onBackPressed()
        }

        alertDialog.show()
    }

    private fun webView(){
        val extras: Bundle? = intent.extras
        val getUrl = extras?.get("EXTRA_URL")
        // Both extras go through toString(), so a missing extra becomes the text "null";
        // substringBefore returns the whole string when "?app" is absent, so base?app=1 becomes
        // base.
        this.urlDefault = extras?.get("DEFAULT_URL").toString()
        this.urlDefault = this.urlDefault.substringBefore("?app")
        this.url =  getUrl.toString()

        val progressDialog = Dialog(this)
        progressDialog.setContentView(R.layout.custom_progress_dialog)
        progressDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog.setCancelable(false)

        // Captured by both the chrome client and the launcher lambda, so the callback stored by
        // onShowFileChooser is the one that receives the picked URIs.
        var filePickerCallback: ValueCallback<Array<Uri>>? = null

        // registerForActivityResult must run before the activity is started, which holds because
        // webView() is called from onCreate.
        val filePickerLauncher =
            registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
                filePickerCallback?.onReceiveValue(uris.toTypedArray())
            }

        myPlayWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Subframe navigations always load inside the WebView; only main-frame URLs are
                // offered to WebUrlRouter, whose result decides whether the WebView skips the
                // load.
                if (request != null && !request.isForMainFrame) return false
                val target = request?.url?.toString()
                return WebUrlRouter.handleExternally(this@PlaySubActivity, target)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return WebUrlRouter.handleExternally(this@PlaySubActivity, url)
            }
        }
        myPlayWebView.settings.javaScriptEnabled = true
        myPlayWebView.settings.loadWithOverviewMode = true
        myPlayWebView.settings.useWideViewPort = true
        myPlayWebView.settings.domStorageEnabled = true
        myPlayWebView.settings.allowFileAccess = true
        myPlayWebView.settings.setSupportZoom(true)
        myPlayWebView.settings.builtInZoomControls = true
        myPlayWebView.settings.displayZoomControls = false

        val defaultUA = myPlayWebView.settings.userAgentString
        // Keeps the stock user agent and appends "Mobile" plus the token from MainSubActivity.
        myPlayWebView.settings.userAgentString = "$defaultUA Mobile ${MainSubActivity.APP_UA_TOKEN}"

        myPlayWebView.webChromeClient = object: WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                filePickerCallback = filePathCallback
                // Returning true tells the WebView that the chooser is handled here and that
                // filePathCallback will be answered later.
                filePickerLauncher.launch("*/*") // This allows any file type
                return true
            }

            // Return to the main screen once the default page is reached
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                val tmpUrl = view?.url!!

                // The trailing slash matters: with urlDefault base, only a page URL of exactly
                // base/ starts MainSubActivity in a cleared task and tears down this WebView.
                if (tmpUrl == "$urlDefault/") {
                    val intent =  Intent(this@PlaySubActivity, MainSubActivity::class.java)
                    intent.putExtra("GET_URL", urlDefault) //passing data
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    progressDialog.dismiss()
                    myPlayWebView.destroy()
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Log.w("WebChromeClient", "newProgress $newProgress")
                super.onProgressChanged(view, newProgress)
                // The dialog is shown on the first progress value below 100 and only dismissed at
                // exactly 100, so repeated calls do not stack dialogs.
                if (newProgress < 100 && !progressDialog.isShowing) {
                    progressDialog.show()
                }

                if (newProgress == 100) {
                    progressDialog.dismiss()
                }

            }
        }

        myPlayWebView.loadUrl(this.url)
    }

    /**
     * Reads pixel metrics from the default display through WindowManager, before any layout
     * exists.
     */
    fun Activity.getScreenSize(): Pair<Int, Int> {
        val metrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(metrics)

        val width = metrics.widthPixels
        val height = metrics.heightPixels

        return Pair(width, height)
    }

fun Activity.setFixedScreenSize(width: Int, height: Int) {
    Log.w("aaa--", "------->setFixedScreenSize")
    // Reassigning attributes applies the new pixel width and height to the window.
    window.attributes = window.attributes.apply {
        this.width = width
        this.height = height
    }
}

fun draggableButton(){
    val rootView = findViewById<View>(android.R.id.content)

// Set up ViewTreeObserver to place the button once the first layout is done
    lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    // The listener removes itself at the end, so it positions the button once, on the first layout
    // pass, when real view sizes are available.
    layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // Update screen dimensions dynamically
        updateScreenDimensions()

        // Restore or reset button position
        if (savedX != null && savedY != null) {
            // A saved position is clamped so it stays on screen, for example savedX 1000 with a
            // 1080 wide screen and a 120 wide button becomes 960.
            draggableButton.x = savedX!!.coerceIn(0f, (screenWidth - buttonWidth).toFloat())
            draggableButton.y = savedY!!.coerceIn(0f, (screenHeight - buttonHeight).toFloat())
        } else {
            resetButtonPosition(draggableButton)
        }

        rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }
    rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

    val longPressRunnable = Runnable {
        isLongPress = true
    }

    // A tap calls performClick, while a hold of 500 ms or longer followed by movement drags the
    // button and suppresses the click.
    draggableButton.setOnTouchListener { view, motionEvent ->
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                // With the button at x 300 and the touch at rawX 350, dX is -50, so a move to rawX
                // 500 places the button at 450.
                dX = view.x - motionEvent.rawX
                dY = view.y - motionEvent.rawY
                isDragging = false
                isLongPress = false
                handler.postDelayed(longPressRunnable, 500) // 500ms delay for long press
                true
            }

            MotionEvent.ACTION_MOVE -> {
                if (isLongPress) {
                    var newX = motionEvent.rawX + dX
                    var newY = motionEvent.rawY + dY

                    // Boundary checks
                    newX = newX.coerceIn(0f, (screenWidth - buttonWidth).toFloat())
                    newY = newY.coerceIn(0f, (screenHeight - buttonHeight).toFloat())

                    // Move the button to the new position
                    view.x = newX
                    view.y = newY
                    isDragging = true
                }
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Cancels the pending long-press flag if the finger lifts before 500 ms.
                handler.removeCallbacks(longPressRunnable)
                if (!isLongPress && !isDragging) {
                    view.performClick() // Normal click
                }
                // Save the button's current position
                savedX = view.x
                savedY = view.y
                true
            }
            else -> false
        }
    }

// Handle button click
    draggableButton.setOnClickListener {
        // Reuses the back handler, so the button and the system back key show the same
        // confirmation dialog.
        onBackPressed() // Show the exit confirmation dialog
    }
}

    private fun updateScreenDimensions() {
        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels

        // Update button size (in case it changed after layout adjustments)
        draggableButton.post {
            buttonWidth = draggableButton.width
            buttonHeight = draggableButton.height
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save the button's position
        outState.putFloat("button_x", draggableButton.x)
        outState.putFloat("button_y", draggableButton.y)
    }

    /**
     * Reads the size directly from the button because the posted update in updateScreenDimensions
     * may not have run yet.
     */
    private fun resetButtonPosition(button: ImageButton) {
        // Set the button's initial position (top-right corner)
        buttonWidth = button.width
        buttonHeight = button.height
        button.x = (screenWidth - buttonWidth).toFloat()
        button.y = 0f
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore the button's position
        savedX = savedInstanceState.getFloat("button_x")
        savedY = savedInstanceState.getFloat("button_y")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Update screen dimensions on configuration change
        updateScreenDimensions()

        // Adjust button position if it's out of bounds
        savedX?.let { draggableButton.x = it.coerceIn(0f, (screenWidth - buttonWidth).toFloat()) }
        savedY?.let { draggableButton.y = it.coerceIn(0f, (screenHeight - buttonHeight).toFloat()) }
    }
}
