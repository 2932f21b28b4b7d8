package com.example.ui.components

import android.webkit.JavascriptInterface

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// A JavascriptInterface that lets the HTML map inside the WebView
// talk back to Compose. When the map moves, the page calls
// onMapMoved(lat, lng) with the new center, and we forward that to
// whatever Compose callback is currently registered.
class MapJsBridge internal constructor(
    private val currentLat: MutableDoubleState,
    private val currentLng: MutableDoubleState,
    private val latestOnMapCenterChanged: State<(Double, Double) -> Unit>,
    private val webMapReady: MutableState<Boolean>
) {
    /**
     * Called only from page JavaScript, so Kotlin code shows no callers.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun onMapMoved(lat: Double, lng: Double) {
        // The center is stored before the callback runs, so Compose state already holds the new
        // position inside it.
        currentLat.doubleValue = lat
        currentLng.doubleValue = lng
        // The state is read on every call, so the latest registered callback runs, not one
        // captured earlier.
        latestOnMapCenterChanged.value.invoke(lat, lng)
    }
    // Called by the page once its map tiles have loaded; marks the web map as ready.
    @Suppress("unused")
    @JavascriptInterface
    fun onTilesLoaded() {
        webMapReady.value = true
    }
}
