package com.example.citizenseva

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** The portal sends a signed-in user to a page outside /auth/, so such a page's load is a login. */
@Composable
fun WebViewScreen(url: String, modifier: Modifier, onLoginSuccess: () -> Unit, onPageScrolled: () -> Unit) {
    AndroidView({
        WebView(it).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, page: String) {
                    if (page.startsWith(portalUrl()) && "/auth/" !in page) onLoginSuccess()
                }
            }
            setOnScrollChangeListener { _, _, _, _, _ -> onPageScrolled() }
            loadUrl(url)
        }
    }, modifier)
}
