/*
 * Looks up a city name through the OpenStreetMap Nominatim search service and, on success, applies
 * the first match's coordinates via applyCityGps on the main thread; any failure leaves state
 * unchanged.
 */
package com.example.viewmodel

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun CustomerViewModel.geocodeCity(cityTrimmed: String) {
    try {
        // Appends India to the query; the request also restricts results to that country and to
        // one match.
        val q = URLEncoder.encode("$cityTrimmed, India", "UTF-8")
        val url =
            URL(
                "https://nominatim.openstreetmap.org/search" +
                    "?format=jsonv2&q=$q&countrycodes=in&limit=1",
            )
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 2500
        conn.readTimeout = 2500
        conn.setRequestProperty(
            "User-Agent",
            "SampleCustomerAndroid/1.2.0 (app.example)",
        )
        val code = conn.responseCode
        // Non-2xx responses return silently.
        if (code !in 200..299) {
            return
        }
        val body = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        val arr = JSONArray(body)
        if (arr.length() == 0) {
            return
        }
        val first = arr.getJSONObject(0)
        val gLat = first.optString("lat").toDoubleOrNull() ?: 0.0
        val gLng = first.optString("lon").toDoubleOrNull() ?: 0.0
        val dName = first.optString("display_name", cityTrimmed)
        // Missing or unparseable lat/lon default to 0.0, so this also rejects results without
        // usable coordinates.
        if (gLat == 0.0 || gLng == 0.0) return
        // applyCityGps updates view-model state, so it runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            applyCityGps(dName, gLat, gLng, cityTrimmed)
        }
    } catch (_: Exception) {
        // Geocoding is optional.
    }
}
