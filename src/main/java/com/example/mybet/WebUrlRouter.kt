package com.example.mybet

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.net.URISyntaxException

/**
 * Routes non-HTTP scheme URLs (e.g. `line://`, `tg://`, `whatsapp://`,
 * `market://`, `tel:`, …) and known external-app web URLs to the appropriate app
 * via `Intent.ACTION_VIEW`, instead of letting the WebView try and fail to load
 * them.
 */
object WebUrlRouter {

    /** Schemes that should always be handed off to the system. */
    private val EXTERNAL_SCHEMES = setOf(
        "tel", "mailto", "sms", "intent", "market",
        "line", "tg", "whatsapp", "zalo", "viber",
        "metamask", "trust",
    )

    /**
     * Hosts whose `http(s)://` URLs should also be routed to a launcher app if one
     * is installed (deep-link style). Subdomains of these hosts match as well.
     */
    private val EXTERNAL_HOSTS = setOf(
        "line.me", "t.me", "telegram.org",
        "m.facebook.com", "www.whatsapp.com", "zalo.com",
        "www.m.me", "m.me",
        "livechats.goochat.net",
        "www.google.com",
        "metamask.app.link",
        "link.trustwallet.com",
        "lin.ee",
        "wa.me",
        "play.google.com",
        "apps.apple.com",
    )

    /**
     * @return true if the URL was handled externally; false if the WebView should
     * continue with its own loading logic.
     */
    fun handleExternally(context: Context, rawUrl: String?): Boolean {
        // Null or blank input is left to the WebView.
        if (rawUrl.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return false
        // A relative URL has no scheme and stays in the WebView; lowercasing lets "TEL:" match
        // "tel".
        val scheme = uri.scheme?.lowercase() ?: return false

        val shouldRoute = when {
            EXTERNAL_SCHEMES.contains(scheme) -> true
            scheme == "http" || scheme == "https" -> {
                // An http(s) URL with no host is never routed.
                val host = uri.host?.lowercase() ?: return false
                // Matching on ".$it" lets "a.line.me" match "line.me" but not "evilline.me".
                EXTERNAL_HOSTS.any { host == it || host.endsWith(".$it") }
            }
            // Schemes the WebView handles itself stay in the WebView.
            scheme in setOf("javascript", "about", "data", "blob") -> false
            // Any other unknown scheme goes to the system.
            else -> true
        }
        if (!shouldRoute) return false

        return try {
            // An intent: link names its own target, so it is parsed rather than used as view data;
            // like a browser, it may reach browsable activities only and no named component.
            val intent = (if (scheme == "intent") Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            } else Intent(Intent.ACTION_VIEW, uri)).apply {
                // Needed when context is not an Activity, such as an application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // Only this and a malformed intent: link are caught; any other startActivity failure
            // reaches the caller.
            Log.w("WebUrlRouter", "no activity for $rawUrl", e)
            // Let the WebView load an `http(s)` URL itself; a custom scheme it
            // cannot load is still treated as handled.
            scheme != "https" && scheme != "http"
        } catch (e: URISyntaxException) {
            // A malformed intent: link cannot be opened and is treated as handled, like a custom
            // scheme that no app takes.
            Log.w("WebUrlRouter", "bad intent link $rawUrl", e)
            true
        }
    }
}
