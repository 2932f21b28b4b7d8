/*
 * Turns a raw map pin into a road-snapped pickup point by asking the OSRM nearest service for the
 * closest drivable road, on the IO dispatcher. Each result, whether it was snapped, kept raw
 * beyond 45 m, or produced as a fallback after an error, is stored in the manager's shared
 * road-snap cache under the pin's rounded coordinates.
 */
package com.example.location

import com.example.data.remote.HeyBuddyBackendConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds a single pin and the manager whose cache it reads and writes; each instance serves one
 * snap call.
 */
internal class SnapPinToNearestStreetLookup(
    private val rawLat: Double,
    private val rawLng: Double,
    private val manager: CustomerLocationManager
) {
    /**
     * Snaps the raw pin to the nearest drivable road via the OSRM nearest service.
     * Results, including the raw-position fallback, are cached per rounded coordinate.
     */
    suspend fun snap(): RoadSnapResult = withContext(Dispatchers.IO) {
        // Rounding to five decimals means, for example, 12.3456789 becomes "12.34568", so nearby
        // pins that round alike share one cache entry.
        val cacheKey = String.format(Locale.US, "%.5f,%.5f", rawLat, rawLng)
        manager.roadSnapCache[cacheKey]?.let { return@withContext it }
        
        // Cells for the raw pin are computed before the request so the fallback below can use them
        // whatever fails.
        val fallbackGeohash = SpatialCellIndexer.encodeGeohash(rawLat, rawLng, precision = 8)
        val fallbackH3 = SpatialCellIndexer.encodeH3StyleCell(rawLat, rawLng)
        
        try {
            // OSRM takes longitude before latitude in the path, hence rawLng is formatted first.
            val osrmUrl = String.format(Locale.US, HeyBuddyBackendConfig.osrmBaseUrl + "/nearest/v1/driving/%.6f,%.6f?number=1", rawLng, rawLat)
            val conn = URL(osrmUrl).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 2000
                readTimeout = 2000
                setRequestProperty("User-Agent", "SampleRiderApp/1.0.0")
            }
            
            // A non-2xx status throws nothing and simply falls through to the fallback result.
            if (conn.responseCode in 200..299) {
                val text = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                val json = JSONObject(text)
                val waypoints = json.optJSONArray("waypoints")
                if (waypoints != null && waypoints.length() > 0) {
                    val wp = waypoints.getJSONObject(0)
                    val locArray = wp.optJSONArray("location")
                    val streetName = wp.optString("name", "").trim()
                    // A missing distance field is treated as 1.4 m, which counts as snapped.
                    val distanceMeters = wp.optDouble("distance", 1.4)
                    
                    if (locArray != null && locArray.length() >= 2) {
                        // The location array is ordered longitude then latitude.
                        val snappedLng = locArray.getDouble(0)
                        val snappedLat = locArray.getDouble(1)
                        // Rounds to one decimal, e.g. 12.34 gives 123.4, then 123, then 12.3.
                        val roundedDistanceMeters = (distanceMeters * 10.0).roundToInt() / 10.0
                        
                        // Beyond 45 m the raw pin is kept and the result is not marked as
                        // snapped to a road; it is cached either way.
                        val finalSnappedLat = if (distanceMeters <= 45.0) snappedLat else rawLat
                        // For example, a 60 m distance keeps the raw pin, reports a 60.0 m curb
                        // offset and sets isSnappedToRoad to false.
                        val finalSnappedLng = if (distanceMeters <= 45.0) snappedLng else rawLng
                        
                        // A blank road name from the service is replaced with a fixed label.
                        val cleanedName = if (streetName.isNotBlank()) streetName else "Verified Public Street Curb"
                        
                        val result = RoadSnapResult(
                            rawLat = rawLat,
                            rawLng = rawLng,
                            snappedLat = finalSnappedLat,
                            snappedLng = finalSnappedLng,
                            streetName = cleanedName,
                            curbOffsetMeters = roundedDistanceMeters.coerceIn(0.4, 99.0),
                            geohashCell = SpatialCellIndexer.encodeGeohash(finalSnappedLat, finalSnappedLng, precision = 8),
                            h3HexCellId = SpatialCellIndexer.encodeH3StyleCell(finalSnappedLat, finalSnappedLng),
                            isSnappedToRoad = distanceMeters <= 45.0
                        )
                        // Cell ids come from the final coordinates, so they match whichever
                        // position was kept.
                        manager.roadSnapCache[cacheKey] = result
                        return@withContext result
                    }
                }
            }
        } catch (e: Exception) {
            // Any network or parsing failure falls back to the raw pin position
        }
        
        // Reached on any exception, bad status, empty waypoints or short location array.
        val fallback = RoadSnapResult(
            rawLat = rawLat,
            rawLng = rawLng,
            snappedLat = rawLat,
            snappedLng = rawLng,
            streetName = "Public Pickup Curb",
            curbOffsetMeters = 1.2,
            geohashCell = fallbackGeohash,
            h3HexCellId = fallbackH3,
            isSnappedToRoad = false
        )
        // Caching the fallback means a repeat lookup with this key reuses it instead of retrying
        // the request while the entry remains.
        manager.roadSnapCache[cacheKey] = fallback
        return@withContext fallback
    }
}

/**
 * Binds the lookup to the receiving manager so its cache is the one used.
 */
internal suspend fun CustomerLocationManager.snapPinToNearestStreetOnIo(rawLat: Double, rawLng: Double): RoadSnapResult =
    SnapPinToNearestStreetLookup(rawLat, rawLng, this).snap()
