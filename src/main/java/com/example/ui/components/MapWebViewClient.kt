package com.example.ui.components

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

// Marks the web map as ready once the page has finished loading.
class MapWebViewClient internal constructor(
    private val webMapReady: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // MapJsBridge.onTilesLoaded sets this too; whichever fires first flips it, and a repeated
        // true changes nothing.
        webMapReady.value = true
    }
}
