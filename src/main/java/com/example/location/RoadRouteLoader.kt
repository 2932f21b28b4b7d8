/*
 * Fetches a driving route between two points from the configured routing backend and caches each
 * outcome in the manager's routeCache. A successful response yields the street polyline, rounded
 * distance and duration, a road summary and the snapped curb offset of the destination. A non-2xx
 * reply, no usable route, too few geometry points or any exception all produce an estimated route
 * instead. That estimate is built from the straight-line distance.
 */
package com.example.location

import com.example.data.remote.HeyBuddyBackendConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt

import org.json.JSONObject

internal suspend fun CustomerLocationManager.fetchRoadRouteOnIo(startLat: Double, startLng: Double, endLat: Double, endLng: Double): RoadRouteResult {
        // Coordinates are rounded to four decimals, so 12.345678 becomes 12.3457, and nearby
        // requests share one cache entry.
        val cacheKey = String.format(Locale.US, "%.4f,%.4f->%.4f,%.4f", startLat, startLng, endLat, endLng)
        // A cached result, real or estimated, is returned without any network call.
        routeCache[cacheKey]?.let { return it }
        return try {
            // The backend path takes longitude before latitude, so the arguments are passed in
            // that order with six decimals.
            val url = String.format(
                Locale.US,
                HeyBuddyBackendConfig.osrmBaseUrl + "/route/v1/driving/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson&steps=true",
                startLng,
                startLat,
                endLng,
                endLat
            )
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // A slow connect or read throws after 2.6 seconds, and the catch below turns that
                // into an estimated route.
                connectTimeout = 2600
                readTimeout = 2600
                setRequestProperty("User-Agent", "HeyBuddyCustomerAndroid/1.0.0")
            }
            val code = connection.responseCode
            // Any other status skips parsing and falls through to the estimate.
            if (code in 200..299) {
                val text = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                val json = JSONObject(text)
                val routes = json.optJSONArray("routes")
                val waypoints = json.optJSONArray("waypoints")
                // The second waypoint is the destination, and its distance is how far the input
                // point was snapped to the road, 1.2 when absent.
                val snappedEndDistance = waypoints?.optJSONObject(1)?.optDouble("distance", 1.2) ?: 1.2
                if (routes != null && routes.length() > 0) {
                    val route = routes.getJSONObject(0)
                    val distanceMeters = route.optDouble("distance", 0.0)
                    val durationSeconds = route.optDouble("duration", 0.0)
                    val leg = route.optJSONArray("legs")?.optJSONObject(0)
                    val summary = leg?.optString("summary", "")?.takeIf { it.isNotBlank() } ?: "Live Street Route"
                    val coordinates = route.optJSONObject("geometry")?.optJSONArray("coordinates")
                    val points = mutableListOf<GeoLatLng>()
                    if (coordinates != null) {
                        for (i in 0 until coordinates.length()) {
                            // GeoJSON pairs are ordered [lng, lat]
                            val pair = coordinates.getJSONArray(i)
                            points.add(GeoLatLng(pair.getDouble(1), pair.getDouble(0)))
                        }
                    }
                    // A line needs at least two points; with fewer, the code falls through to the
                    // estimate.
                    if (points.size >= 2) {
                        // For example, 1234 m gives 1.2 km, 90 s gives 2 minutes and a snap of
                        // 3.46 m gives 3.5 m, clamped to between 0.5 and 45.
                        val result = RoadRouteResult(
                            polylinePoints = points,
                            distanceKm = ((distanceMeters / 1000.0 * 10.0).roundToInt() / 10.0).coerceAtLeast(0.2),
                            durationMinutes = (durationSeconds / 60.0).roundToInt().coerceAtLeast(2),
                            roadSummary = summary,
                            isRealOsrmRoute = true,
                            routingEngineLabel = "Live Street Route",
                            snappedPickupCurbOffsetMeters = ((snappedEndDistance * 10.0).roundToInt() / 10.0).coerceIn(0.5, 45.0)
                        )
                        // The early return skips the caching in the trailing also, so the real
                        // route is stored here.
                        routeCache[cacheKey] = result
                        return result
                    }
                }
            }
            fallbackRoute(startLat, startLng, endLat, endLng)
        } catch (e: Exception) {
            // Malformed JSON or a missing array also lands here, as JSONException is an Exception.
            fallbackRoute(startLat, startLng, endLat, endLng)
        }.also { routeCache[cacheKey] = it }
    }

/**
 * Estimates a route from two coordinates without any network access.
 */
private fun fallbackRoute(startLat: Double, startLng: Double, endLat: Double, endLng: Double): RoadRouteResult {
        // A 0,0 coordinate pair means the position is unknown
        val straightKm = if ((startLat == 0.0 && startLng == 0.0) || (endLat == 0.0 && endLng == 0.0)) {
            0.0
        } else {
            GeoMath.haversineDistanceKm(startLat, startLng, endLat, endLng)
        }
        // Scale the straight-line distance to approximate the street distance
        var distanceKm = (straightKm * 1.28 * 10.0).roundToInt() / 10.0
        // Rounded results below 0.1 km or above 50 km count as no usable distance.
        if (distanceKm !in 0.1..50.0) {
            distanceKm = 0.0
        }
        // About 3.8 minutes per km, clamped to 2 through 45, so 2.6 km gives 10 minutes and a zero
        // distance gives 0.
        val durationMin = if (distanceKm > 0.0) (3.8 * distanceKm).roundToInt().coerceIn(2, 45) else 0
        return RoadRouteResult(
            polylinePoints = GeoMath.buildFallbackStreetPolyline(startLat, startLng, endLat, endLng),
            distanceKm = distanceKm,
            durationMinutes = durationMin,
            roadSummary = "Direct Street Route",
            isRealOsrmRoute = false,
            routingEngineLabel = "Estimated Route",
            snappedPickupCurbOffsetMeters = 0.0
        )
    }
