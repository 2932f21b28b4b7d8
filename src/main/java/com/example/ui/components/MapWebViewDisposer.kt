package com.example.ui.components

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// When the composable leaves the tree, destroy the WebView and clear the
// stored reference.
class MapWebViewDisposer(
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // If destroy throws, the reference below is still cleared, so no destroyed view stays
            // held.
            webViewRef.value?.destroy()
        } catch (_: Throwable) {
            // Swallow so we never crash on teardown.
        }
        webViewRef.value = null
    }
}
