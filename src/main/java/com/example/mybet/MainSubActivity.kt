/*
 * Wraps one full-screen WebView that loads the URL from the launching intent's "GET_URL" extra and
 * controls where its navigation goes. onCreate sets up the WebView, prints the push-notification
 * player id, and then asks for notification permission on Android 13 and later, with extra dialogs
 * for a declined request. A WebViewClient sends main-frame navigations to WebUrlRouter. A
 * WebChromeClient reacts to each title event: it hands some URLs to other apps or to
 * PlaySubActivity, keeps the last section page in patchUrl and counts "/redirect" pages in count.
 * Popups go through a throwaway WebView, and Back walks web history before asking to exit.
 */
package com.example.mybet

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.onesignal.OneSignal

class MainSubActivity : ComponentActivity() {
    private lateinit var myWebViewMain: WebView
    /**
     * Number of "/redirect" title events since the last hand-off; while it is nonzero, the next
     * title event with a different URL sends that page to PlaySubActivity.
     */
    private var count: Int = 0
    /**
     * Start URL from the intent, reloaded whenever patchUrl is still empty.
     */
    private var url = ""
    /**
     * Last visited section page under urlDefault; it is preferred over url when the WebView is
     * reloaded after a page has been handed off.
     */
    private var patchUrl = ""
    /**
     * url cut just before "?app", so a start URL ending in "?app=1" keeps only the part before it;
     * without "?app" the whole url is kept, because substringBefore returns its input when the
     * delimiter is missing.
     */
    private var urlDefault = ""

    /**
     * Kept in a field so the show listener can reach the same dialog it was attached to.
     */
    private var alertDialogPermission: AlertDialog? = null

    private var alertDialog: AlertDialog? = null

    companion object {
        /** Feature toggles */
        const val ENABLE_WEB_BACK = true
        const val ENABLE_URL_ROUTING = true
        const val ENABLE_MULTI_WINDOW = true
        /** Token appended to the WebView user agent */
        const val APP_UA_TOKEN = "AMPApp/2.0"
        /**
         * Compared only in onRequestPermissionsResult; requests made through
         * requestPermissionLauncher report to that launcher's callback instead.
         */
        private const val REQUEST_CODE_NOTIFICATIONS = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main_sub)

        // Must be assigned before webView() runs, because that method configures and loads this
        // lateinit view.
        myWebViewMain = findViewById(R.id.myWebView)
        webView()
        playerId()
        checkAndRequestNotificationPermission()
    }
    /**
     * The suppression is needed because super is called only from the dialog's yes button, not on
     * every Back press.
     */
    @SuppressLint("MissingSuperCall")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The exit dialog appears when web back is switched off, the WebView is not yet set, or
        // there is no usable previous history entry; otherwise Back only steps back one page.
        if (!ENABLE_WEB_BACK || !this::myWebViewMain.isInitialized || !canGoBackSafely()) {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
            val alertDialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .create()

            // A transparent window lets the custom layout's own background shape the dialog.
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            val noButton = dialogView.findViewById<Button>(R.id.btn_no)
            val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)

            noButton.setOnClickListener {
                alertDialog.dismiss()
            }

            yesButton.setOnClickListener {
                // The WebView is destroyed before super finishes the activity, so it is no longer
                // used while the activity closes.
                myWebViewMain.destroy()
                alertDialog.dismiss()
                super@MainSubActivity.onBackPressed()
            }
            alertDialog.show()
        } else {
            myWebViewMain.goBack()
        }
    }

    // กำหนด requestPermissionLauncher เป็น instance ของ ActivityResultLauncher
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // ผู้ใช้อนุญาต
                Log.d("Permission", "Notification permission granted!")
            } else {
                // ผู้ใช้ไม่อนุญาต
                Log.e("Permission", "Notification permission denied!")
                // After a denial a false rationale means the system will not show the prompt
                // again, so the app's settings page is the only way left to grant the permission.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    // ถ้าปฏิเสธอย่างถาวร (ไม่ถามอีก) ให้แจ้งไปที่ Settings
                    showGoToSettingsDialog()
                }
            }
        }

    /**
     * Handles results from the older requestPermissions API under REQUEST_CODE_NOTIFICATIONS and
     * only logs them.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_NOTIFICATIONS) {
            // An empty result array, as from an interrupted request, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Permission", "Notification permission granted!")
            } else {
                Log.e("Permission", "Notification permission denied!")
            }
        }
    }

    fun playerId(){
        // เรียกใช้ playerId เมื่อต้องการ
        val deviceState = OneSignal.getDeviceState()
        deviceState?.userId?.let {
            // ใช้ค่า playerId ที่ได้
            println("OneSignal Player ID: $it")
        }
    }

    // Function to check and request POST_NOTIFICATIONS permission if needed
    private fun checkAndRequestNotificationPermission() {
        // The runtime notification permission exists only from API 33, so on older versions
        // nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // หากผู้ใช้เคยปฏิเสธก่อนหน้า ให้แสดงคำอธิบาย
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showPermissionExplanationDialog()
                } else {
                    // ยังไม่เคยขออนุญาต -> ขอเลย
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    //------------------------------------------------------------
    // showPermissionExplanationDialog() เอาไว้อธิบายเหตุผล
    //------------------------------------------------------------
    private fun showPermissionExplanationDialog() {
        // The positive button starts the system prompt again; the null negative listener just
        // closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("ต้องการสิทธิ์แจ้งเตือน")
            .setMessage("แอปต้องใช้สิทธิ์แจ้งเตือนเพื่อให้คุณได้รับข้อมูลสำคัญ")
            .setPositiveButton("ขออนุญาต") { _, _ ->
                // ขอ permission อีกครั้ง
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    //------------------------------------------------------------
    // showGoToSettingsDialog() สำหรับกรณีผู้ใช้กดปฏิเสธถาวร
    //------------------------------------------------------------
    private fun showGoToSettingsDialog() {
        // ติดตั้ง dialog
        val builder = AlertDialog.Builder(this)
            .setTitle("เปิดการแจ้งเตือน")
            .setMessage("คุณได้ปิดสิทธิ์แจ้งเตือน กรุณาเปิดที่ Settings")
            .setPositiveButton("ไปที่ Settings") { _, _ ->
                openAppSettings()
            }
            .setNegativeButton("ยกเลิก", null)
            .setCancelable(false) // เพื่อไม่ให้ปิดได้ง่าย
        // The dialog is created rather than shown, so that the show listener below is attached
        // before it appears.
        alertDialogPermission = builder.create()

        // เพิ่ม config ก่อน show
        alertDialogPermission?.setOnShowListener {
            // ดักว่าห้ามแตะออกข้างนอก
            alertDialogPermission?.setCanceledOnTouchOutside(false)
            // ห้ามกด back
            alertDialogPermission?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                // KEYCODE_BACK = 4
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // true = กินเหตุการณ์ใน key นี้ ทำให้ back ไม่ทำอะไร
                    return@OnKeyListener true
                }
                // Keys other than Back get their normal handling.
                false
            })
        }

        // แสดง AlertDialog
        alertDialogPermission?.show()
    }

    //------------------------------------------------------------
    // openAppSettings() เปิดหน้า Settings ของแอป
    //------------------------------------------------------------
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // A "package:" URI with this app's package name makes the details screen open for this
            // app itself.
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    private fun webView(){
        // The extra is read as any type and turned into text with toString().
        url = intent.extras?.get("GET_URL").toString()
        urlDefault = url.substringBefore("?app")

        // A non-cancelable progress dialog, shown and hidden by onProgressChanged below.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.custom_progress_dialog)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)

        // เปิด JavaScript ใน WebView
        myWebViewMain.settings.javaScriptEnabled = true
        myWebViewMain.settings.loadWithOverviewMode = true
        myWebViewMain.settings.useWideViewPort = true
        myWebViewMain.settings.domStorageEnabled = true
        // Allows file: URLs to load in this WebView.
        myWebViewMain.settings.allowFileAccess = true // เปิดหากเว็บต้องเข้าถึงไฟล์
        //สร้าง obj
        myWebViewMain.addJavascriptInterface(WebAppInterfaceInWebView(this, url, patchUrl, count), "AndroidInterface")

        myWebViewMain.settings.apply {
            setSupportZoom(true) // ซูมได้
            val defaultUA = userAgentString
            // The platform's default agent is kept and " Mobile AMPApp/2.0" is added at its end.
            userAgentString = "$defaultUA Mobile $APP_UA_TOKEN"
            // Together with automatic window opening, this makes window.open calls reach
            // onCreateWindow below instead of loading in place.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }

        // ใช้ WebViewClient เพื่อจัดการการโหลดลิงก์
        myWebViewMain.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // A 502 for the page itself reloads it; a sub-resource's 502 does not.
                if (errorResponse?.statusCode == 502 && request?.isForMainFrame == true) {
                    // Only the start url is reloaded here, not patchUrl.
                    myWebViewMain.loadUrl(url)
                }
            }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Subframe navigations return false, so the WebView loads them itself.
                if (request != null && !request.isForMainFrame) return false
                // ส่งทุก URL ไป router เดียว
                return WebUrlRouter.handleExternally(this@MainSubActivity, request?.url?.toString())
            }
            // Older API levels call this overload, which gets no request object, so every URL goes
            // to the router without a main-frame check.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return WebUrlRouter.handleExternally(this@MainSubActivity, url)
            }
        }
        // ใช้ WebChromeClient เพื่อจัดการ progress bar และ title
        var filePickerCallback: ValueCallback<Array<Uri>>? = null

        // Registered while onCreate is still running, because the Activity Result API requires
        // registration before the activity is started.
        val fileLauncher = registerForActivityResult(
            ActivityResultContracts.GetMultipleContents()
        ) { uris ->
            filePickerCallback?.onReceiveValue(uris?.toTypedArray())
        }

        myWebViewMain.webChromeClient = object : WebChromeClient() {
            // Popup window — สร้าง temp WebView ดูด URL แล้ว destroy
            override fun onCreateWindow(
                view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
            ): Boolean {
                // Without a WebViewTransport there is nowhere to put a new window, so false
                // declines the popup.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                // This view is never added to the layout; it exists only to catch the popup's
                // first real URL.
                val tempWebView = WebView(this@MainSubActivity).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?): Boolean {
                            val u = request?.url?.toString()
                            // Blank and about:blank loads are allowed to continue, since a popup
                            // may open on them before it navigates.
                            if (u.isNullOrBlank() || u == "about:blank") return false
                            routePopup(u)
                            // The popup's job ends once its URL has been routed, so its WebView is
                            // thrown away.
                            destroyTemp(this@apply)
                            return true
                        }
                        @Deprecated("Deprecated in Java")
                        override fun shouldOverrideUrlLoading(v: WebView?, url: String?): Boolean {
                            if (url.isNullOrBlank() || url == "about:blank") return false
                            routePopup(url)
                            destroyTemp(this@apply)
                            return true
                        }
                    }
                    // A popup that closes itself without navigating is destroyed too.
                    webChromeClient = object : WebChromeClient() {
                        override fun onCloseWindow(window: WebView?) = destroyTemp(this@apply)
                    }
                }
                // Putting the temp view into the transport and sending the message finishes the
                // window creation the page asked for.
                transport.webView = tempWebView
                resultMsg?.sendToTarget()
                return true
            }
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                filePickerCallback = filePathCallback
                fileLauncher.launch("*/*")
                return true
            }
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                Log.w("shouldOpenNewActivity", "onReceivedTitle11111 ${view?.url}")
                // A URL containing the fixed marker opens a store listing in another app, and the
                // WebView reloads patchUrl or url.
                if (view?.url!!.contains("peer2pay")) {
                    val intent = Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.snocko.peer2pay"))
                    startActivity(intent)
                    if (patchUrl!="") {
                        // Load the URL into the WebView
                        myWebViewMain.loadUrl(patchUrl)
                    } else {
                        // Load the URL into the WebView
                        myWebViewMain.loadUrl(url)
                    }
                }
                // Trace: a title event for ".../redirect" raises count to 1; the next event for
                // ".../game" then opens PlaySubActivity with that URL and urlDefault, sets count
                // back to 0 and reloads the WebView.
                if (view?.url?.contains("/redirect") == true) {
                    count += 1
                } else if (count != 0&&view?.url!=null) {
                    Log.w("shouldOpenNewActivity", "view?.url != null ${view?.url} ${count}")
                    val myIntent = Intent(this@MainSubActivity, PlaySubActivity::class.java)
                    myIntent.putExtra("EXTRA_URL", view?.url)
                    myIntent.putExtra("DEFAULT_URL", urlDefault)
                    startActivity(myIntent)
                    count = 0
                    // อัปเดต myWebViewMain ให้ถูกต้องในทั้งสองกรณี
                    if (count == 0) {
                        // Loading about:blank first leaves a blank history entry, which
                        // canGoBackSafely treats as the end of history, so Back does not return to
                        // the page that was handed off.
                        myWebViewMain.loadUrl("about:blank")
                        if (patchUrl!="") {
                            // อัปเดต myWebViewMain ให้ถูกต้องในทั้งสองกรณี
                            myWebViewMain.loadUrl(patchUrl)
                        } else {
                            // อัปเดต myWebViewMain ให้ถูกต้องในทั้งสองกรณี
                            myWebViewMain.loadUrl(url)
                        }
                    }
                }
                Log.w("shouldOpenNewActivity", "urlDefault $urlDefault")
                // contains is used rather than startsWith, so a page such as urlDefault +
                // "/slot/abc" matches "/slot" and is stored as the full URL.
                if (view?.url!!.contains("$urlDefault/sport")||
                    view?.url!!.contains("$urlDefault/casino")||
                    view?.url!!.contains("$urlDefault/slot")||
                    view?.url!!.contains("$urlDefault/card")||
                    view?.url!!.contains("$urlDefault/fishing")||
                    view?.url!!.contains("$urlDefault/lotto")||
                    view?.url!!.contains("$urlDefault/poker")||
                    view?.url!!.contains("$urlDefault/keno")||
                    view?.url!!.contains("$urlDefault/trading")||
                    view?.url!!.contains("$urlDefault/esport")||
                    view?.url!!.contains("$urlDefault/cockfight")
                ){
                    patchUrl = view?.url.toString()
                    Log.w("shouldOpenNewActivity", "patchUrl $patchUrl")
                }
                // URLs on a fixed list of chat and social hosts are opened with ACTION_VIEW in
                // whatever app handles them, and the WebView then reloads its own page.
                if (view?.url!!.contains("https://line.me")
                    ||view?.url!!.contains("https://www.google.com")
                    ||view?.url!!.contains("https://www.whatsapp.com")
                    ||view?.url!!.contains("https://zalo.com")
                    ||view?.url!!.contains("https://m.facebook.com")
                    ||view?.url!!.contains("https://telegram.org")
                    ||view?.url!!.contains("https://t.me")
                    ||view?.url!!.contains("https://livechats.goochat.net")
                    ||view?.url!!.contains("https://www.m.me")
                ){
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(view?.url!!))
                    startActivity(intent)
                    if (patchUrl!="") {
                        // Load the URL into the WebView
                        myWebViewMain.loadUrl(patchUrl)
                    } else {
                        // Load the URL into the WebView
                        myWebViewMain.loadUrl(url)
                    }
                }else if(view?.url!=null&&view?.url!!.contains("tg:resolve?domain=")){
                    // substringAfter takes everything after the first '=', so
                    // "tg:resolve?domain=abc&x=1" keeps "abc&x=1" as the path of the rebuilt https
                    // link.
                    val resultText = view?.url!!.substringAfter('=')
                    val fullUrl = "https://t.me/$resultText"
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(fullUrl))
                    startActivity(intent)
                    if (patchUrl!="") {
                        // Load the URL into the WebView
                        myWebViewMain.loadUrl(patchUrl)
                    } else {
                        // Load the URL into the WebView
                        myWebViewMain.loadUrl(url)
                    }
                }
            }
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Log.w("WebChromeClient", "newProgress $newProgress")
                super.onProgressChanged(view, newProgress)
                // The isShowing check keeps repeated progress events below 100 from calling show
                // again; only a value of exactly 100 hides the dialog.
                if (newProgress < 100 && !dialog.isShowing) {
                    dialog.show()
                }
                if (newProgress == 100) {
                    dialog.dismiss()
                }
            }
        }
        // โหลด URL เริ่มต้น
        myWebViewMain.loadUrl(url)

    }
    // ===== Popup multi-window: สร้าง temp WebView รับ URL popup แล้ว route =====
    internal fun routePopup(url: String?) {
        // The same blank check as in the temp WebView's overrides, repeated so that a direct call
        // is covered too.
        if (url.isNullOrBlank() || url == "about:blank") return
        Log.w("onCreateWindow", "popup url = $url")
        // URLs the router does not take open in PlaySubActivity with the same extras as the
        // redirect hand-off.
        if (WebUrlRouter.handleExternally(this, url)) return
        val intent = Intent(this, PlaySubActivity::class.java)
        intent.putExtra("EXTRA_URL", url)
        intent.putExtra("DEFAULT_URL", urlDefault)
        startActivity(intent)
    }
    internal fun destroyTemp(w: WebView) {
        // Posted to the main looper, so the destroy runs after the current callback has returned;
        // runCatching drops any exception, for example when both a navigation and onCloseWindow
        // destroy the same view.
        Handler(mainLooper).post { runCatching { w.destroy() } }
    }
    private fun canGoBackSafely(): Boolean {
        // When the WebView reports a back entry, the entry at currentIndex - 1 is checked; a
        // missing entry or about:blank means there is nothing to go back to.
        if (!myWebViewMain.canGoBack()) return false
        val h = myWebViewMain.copyBackForwardList()
        val prevItem = h.getItemAtIndex(h.currentIndex - 1) ?: return false
        return prevItem.url != "about:blank"
    }
    // สร้างคลาสสำหรับรับฟังเหตุการณ์จากเว็บไซต์
    class WebAppInterfaceInWebView(
        private val context: Context,
        private val url:String,
        private val patchUrl:String,
        private var count: Int
    ) {
        //ฟังก์ชันที่ถูกเรียกจากเว็บไซต์
        @JavascriptInterface
        fun onEventFromWebsite(message: String) {
            count = 0
            val myIntent = Intent(context, MainSubActivity::class.java)
            myIntent.putExtra("GET_URL", url)
            // NEW_TASK together with CLEAR_TASK removes the current task and starts a fresh
            // MainSubActivity on the url captured when this object was made.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Only the "CLOSE_WINDOW" message restarts the activity; any other message does
            // nothing.
            if (message=="CLOSE_WINDOW"&& count==0) {
                Log.w("shouldOpenNewActivity","Message from JavaScript: $message $count")
                if (patchUrl!="") {
                    context.startActivity(myIntent)
                } else {
                    context.startActivity(myIntent)
                }
            }
        }
    }
}
