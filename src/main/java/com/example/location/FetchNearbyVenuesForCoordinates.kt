/*
 * Queries Nominatim on the IO dispatcher for up to ten venues inside a bounded box of ±0.05°
 * around the point, and returns those within 6 km, nearest first. Each hit's haversine distance
 * from GeoMath is rounded to one decimal and stored in a PlaceSearchResult. Any network or parse
 * failure ends the loop and returns whatever was gathered so far.
 */
package com.example.location

import com.example.data.remote.HeyBuddyBackendConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * OpenStreetMap Nominatim search.
 * Builds a viewbox around the given coordinates and returns venues within 6 km, sorted by distance.
 */
internal suspend fun fetchNearbyVenuesForCoordinatesOnIo(lat: Double, lng: Double): List<PlaceSearchResult> = withContext(Dispatchers.IO) {
    // Declared outside the try so entries added before an exception are still sorted and returned.
    val results = mutableListOf<PlaceSearchResult>()
    // A (0.0, 0.0) coordinate counts as no location and returns an empty list with no request.
    if (lat == 0.0 && lng == 0.0) return@withContext emptyList()

    try {
        // Viewbox of ±0.05° around the coordinate
        val minLon = lng - 0.05
        val maxLat = lat + 0.05
        val maxLon = lng + 0.05
        val minLat = lat - 0.05

        val searchPhrase = "station+bus+market+hospital+park+mall+cafe"
        // Locale.US keeps the decimal point a dot in each %.5f value; the viewbox order is left,
        // top, right, bottom.
        val url = String.format(
            Locale.US,
            HeyBuddyBackendConfig.nominatimBaseUrl + "/search?format=jsonv2&q=%s&viewbox=%.5f,%.5f,%.5f,%.5f&bounded=1&limit=10&countrycodes=in&addressdetails=1",
            searchPhrase,
            minLon, maxLat, maxLon, minLat
        )

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 2500
            readTimeout = 2500
            setRequestProperty("User-Agent", "ClientApp/1.0.0 (client.example)")
            setRequestProperty("Accept-Language", "en-IN,en;q=0.9")
        }

        if (connection.responseCode in 200..299) {
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONArray(response)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Entries whose lat or lon is missing or not numeric are skipped.
                val vLat = obj.optString("lat").toDoubleOrNull() ?: continue
                val vLng = obj.optString("lon").toDoubleOrNull() ?: continue
                val vName = obj.optString("name").ifBlank { obj.optString("display_name").substringBefore(",") }
                val displayNameText = obj.optString("display_name")
                val displayAddressParts = displayNameText.split(",").take(3).joinToString(", ") { it.trim() }

                val distKm = GeoMath.haversineDistanceKm(lat, lng, vLat, vLng)
                // Rounding happens before the 6 km test, so 6.04 km becomes 6.0 and is kept, while
                // 6.06 km becomes 6.1 and is dropped.
                val formattedDist = (distKm * 10.0).roundToInt() / 10.0

                // Keep only venues within 6 km
                if (formattedDist <= 6.0) {
                    // The id falls back to the array index without a place_id; cityArea is the
                    // last of the three address segments, or a placeholder if blank.
                    results.add(
                        PlaceSearchResult(
                            id = "nearby_" + obj.optLong("place_id", i.toLong()),
                            title = vName,
                            fullAddress = displayAddressParts,
                            cityArea = displayAddressParts.substringAfterLast(",").trim().ifBlank { "Local Public Hub" },
                            latitude = vLat,
                            longitude = vLng,
                            distanceKm = formattedDist,
                            isIndexed = false,
                            categoryTag = obj.optString("type", "Public Venue").replace("_", " ").replaceFirstChar { it.uppercase() }
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        // Network or parse failure: return whatever was collected
    }

    results.sortedBy { it.distanceKm }
}
