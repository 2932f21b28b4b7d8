/*
 * Tracks and resolves the customer's position, either as a stream of live fixes or as one snapped,
 * reverse-geocoded fix. observeRealTimeLocation registers Play services and platform listeners
 * that all feed emitLocation. emitLocation smooths each reading through the shared Kalman filter
 * and pushes a coordinate-labelled CustomerGpsFix into the flow. fetchFreshCurrentLocation tries
 * progressively weaker sources, ending with an IP lookup, then filters, snaps and geocodes the
 * result. Both paths use the same filter instance, so any state it keeps spans streaming and
 * one-shot requests, while the concurrent caches hold road-snap, route and address results.
 */
package com.example.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.example.data.remote.HeyBuddyBackendConfig
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CustomerLocationManager(internal val context: Context) {

    /**
     * Volatile so that a write made on one IO worker thread is seen by readers on other threads
     * without locking.
     */
    @Volatile
    internal var lastGeocodedEntry: GeocodeCacheEntry? = null
    /**
     * Concurrent maps, because the suspend wrappers below run their work on Dispatchers.IO, where
     * several threads may read and write at once.
     */
    internal val reverseGeocodeCache = ConcurrentHashMap<String, Triple<String, String, String>>()
    internal val roadSnapCache = ConcurrentHashMap<String, RoadSnapResult>()
    internal val routeCache = ConcurrentHashMap<String, RoadRouteResult>()

    private val kalmanFilter = GpsKalmanFilter()

    /**
     * Writes the map entry and the last-geocoded snapshot together, stamped with the current
     * wall-clock time, and returns the input unchanged so a caller can cache and return in one
     * expression.
     */
    internal fun cacheGeocodeResult(
        cacheKey: String,
        snappedLat: Double,
        snappedLng: Double,
        resolved: Triple<String, String, String>,
    ): Triple<String, String, String> {
        // Results are keyed by rounded coordinates, so nearby points share one address.
        reverseGeocodeCache[cacheKey] = resolved
        lastGeocodedEntry = GeocodeCacheEntry(
            lat          = snappedLat,
            lng          = snappedLng,
            timestampMs  = System.currentTimeMillis(),
            addressData  = resolved,
        )
        return resolved
    }

    data class GeocodeCacheEntry(
        val lat: Double,
        val lng: Double,
        val timestampMs: Long,
        val addressData: Triple<String, String, String>,
    )

    /**
     * Either grant is enough, so an app holding only approximate location still counts as
     * permitted.
     */
    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    fun isDeviceLocationEnabled(): Boolean {
        // A missing LocationManager reads as disabled.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return try {
            LocationManagerCompat.isLocationEnabled(lm)
        } catch (_: Exception) {
            // Fallback when the compat check throws: enabled if either the GPS or the network
            // provider is on, and any further failure also reads as disabled.
            try {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (_: Exception) { false }
        }
    }

    fun createLocationSettingsIntent(): Intent {
        return Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
            // NEW_TASK is required when the activity is started from a non-Activity context such
            // as the application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    @SuppressLint("MissingPermission")
    fun observeRealTimeLocation(): Flow<CustomerGpsFix> = callbackFlow {
        // Closing the channel before returning completes the flow with no values; callbackFlow
        // throws if its block returns while the channel is still open, so both calls are needed.
        if (!hasLocationPermission()) {
            close()
            return@callbackFlow
        }

        val fusedClient = LocationServices.getFusedLocationProviderClient(context)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        // Binds this flow's producer scope so the listeners below can call a two-argument form.
        fun emitLocation(location: Location, sourceLabel: String) = emitLocation(this, location, sourceLabel)

        try {
            // Resolves asynchronously, so this cached fused fix may arrive before or after the
            // platform cache emitted below.
            fusedClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) emitLocation(location, "FUSED_LAST_KNOWN")
            }
            val gpsCache = lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val netCache = lm?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // With both caches present the newer one wins, and a timestamp tie goes to GPS; with
            // one present that one is used.
            val newest = if (gpsCache != null && netCache != null) {
                if (gpsCache.time >= netCache.time) gpsCache else netCache
            } else gpsCache ?: netCache
            newest?.let { emitLocation(it, it.provider ?: "PLATFORM_GPS") }
        } catch (_: Exception) { }

        // Asks for a fix about every 2800 ms, no faster than every 1400 ms, and only after at
        // least 1 m of movement.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            2800L
        ).setMinUpdateIntervalMillis(1400L).setMinUpdateDistanceMeters(1f).build()

        val fusedCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { loc -> emitLocation(loc, loc.provider ?: "FUSED_TRACK") }
            }
        }

        try {
            // Callbacks are delivered on the main thread; trySend does not suspend, so emitting
            // from there cannot block it.
            fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper())
        } catch (_: Exception) { }

        // One listener serves both platform providers; the provider name on the Location tells the
        // sources apart in sourceLabel.
        val lmListener = LocationListener { loc -> emitLocation(loc, loc.provider ?: "HARDWARE_GPS") }
        try {
            if (lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                // GPS is polled more often (2200 ms, 1 m) than the network provider (2800 ms, 1.5
                // m), and a disabled provider is skipped.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2200L, 1f, lmListener, Looper.getMainLooper())
            }
            if (lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2800L, 1.5f, lmListener, Looper.getMainLooper())
            }
        } catch (_: Exception) { }

        // Suspends until the collector cancels, then unregisters both sources, each in its own try
        // so that a failure in one still lets the other be removed.
        awaitClose {
            try { fusedClient.removeLocationUpdates(fusedCallback) } catch (_: Exception) { }
            try { lm?.removeUpdates(lmListener) } catch (_: Exception) { }
        }
    }

    // Also called by FusedLocationCallback, which hands in the flow it feeds.
    internal fun emitLocation(scope: ProducerScope<CustomerGpsFix>, location: Location, sourceLabel: String) {
        // Every source funnels through here, so each fix passes through the same filter in arrival
        // order.
        val rawLat = location.latitude
        val rawLng = location.longitude
        // A zero or negative accuracy is replaced by a fixed 6.5 m, and a missing timestamp by the
        // current time, so the filter always gets usable weights.
        val rawAcc = if (location.accuracy > 0f) location.accuracy else 6.5f
        val rawTime = if (location.time > 0L) location.time else System.currentTimeMillis()

        val filteredState = kalmanFilter.process(
            measuredLat = rawLat,
            measuredLng = rawLng,
            accuracyMeters = rawAcc,
            timestampMs = rawTime
        )

        // For example, 12.971598 and 77.594566 become "12.9716° N, 77.5946° E", with four decimals
        // and the US locale so the decimal point stays a dot.
        val coordsText = String.format(Locale.US, "%.4f° N, %.4f° E", filteredState.first, filteredState.second)
        // An 8-character geohash names a cell of roughly 38 m by 19 m.
        val geohash = SpatialCellIndexer.encodeGeohash(filteredState.first, filteredState.second, 8)
        val h3Id = SpatialCellIndexer.encodeH3StyleCell(filteredState.first, filteredState.second)

        // The result of trySend is ignored, so a fix is dropped when the buffer is full or the
        // flow has closed.
        scope.trySend(
            CustomerGpsFix(
                latitude = filteredState.first,
                longitude = filteredState.second,
                accuracyMeters = filteredState.third,
                shortPinTitle = "Live GPS ($coordsText)",
                addressLine = "Live GPS · $coordsText",
                cityAreaLabel = coordsText,
                isLiveHardwareFix = true,
                providerName = "LIVE_$sourceLabel",
                timestampMs = rawTime,
                geohashCell = geohash,
                h3HexCellId = h3Id,
                isSnappedToStreet = true,
                bearingDegrees = if (location.hasBearing()) location.bearing else 0f
            )
        )
    }

    @SuppressLint("MissingPermission")
    suspend fun fetchFreshCurrentLocation(): CustomerGpsFix? = withContext(Dispatchers.IO) {
        // Sources are tried in order: a fresh fused fix, the fused cached fix, the newer platform
        // cache, then IP geolocation; if all of them fail the result is null.
        val fusedClient = LocationServices.getFusedLocationProviderClient(context)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        var rawLat: Double? = null
        var rawLng: Double? = null
        var rawAccuracy: Float = 6.5f
        var hasNativeFix = false

        if (hasLocationPermission()) {
            val freshFix = try {
                suspendCancellableCoroutine<Location?> { cont ->
                    val cts = CancellationTokenSource()
                    // Cancelling the coroutine cancels the Play services request through its
                    // token.
                    cont.invokeOnCancellation { cts.cancel() }
                    fusedClient.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        cts.token
                    ).addOnSuccessListener { location ->
                        if (cont.isActive) cont.resume(location)
                    }.addOnFailureListener {
                        if (cont.isActive) cont.resume(null)
                    }.addOnCanceledListener {
                        if (cont.isActive) cont.resume(null)
                    }
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown instead of being treated as no fix, so the
                // caller's cancellation still propagates.
                throw e
            } catch (_: Exception) { null }

            if (freshFix != null) {
                rawLat = freshFix.latitude
                rawLng = freshFix.longitude
                rawAccuracy = if (freshFix.accuracy > 0f) freshFix.accuracy else 6.5f
                hasNativeFix = true
            } else {
                val cachedFix = try {
                    // This lookup has no cancellation token, so a cancelled coroutine simply
                    // abandons the pending Task.
                    suspendCancellableCoroutine<Location?> { cont ->
                        fusedClient.lastLocation.addOnSuccessListener { location ->
                            if (cont.isActive) cont.resume(location)
                        }.addOnFailureListener {
                            if (cont.isActive) cont.resume(null)
                        }.addOnCanceledListener {
                            if (cont.isActive) cont.resume(null)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) { null }
                if (cachedFix != null) {
                    rawLat = cachedFix.latitude
                    rawLng = cachedFix.longitude
                    rawAccuracy = if (cachedFix.accuracy > 0f) cachedFix.accuracy else 6.5f
                    hasNativeFix = true
                }
            }

            // Reached only when both fused lookups produced nothing.
            if ((rawLat == null || rawLng == null) && lm != null) {
                val gpsCache = try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) } catch (_: Exception) { null }
                val netCache = try { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) } catch (_: Exception) { null }
                val fallback = if (gpsCache != null && netCache != null) {
                    if (gpsCache.time >= netCache.time) gpsCache else netCache
                } else gpsCache ?: netCache
                if (fallback != null) {
                    rawLat = fallback.latitude
                    rawLng = fallback.longitude
                    rawAccuracy = if (fallback.accuracy > 0f) fallback.accuracy else 6.5f
                    hasNativeFix = true
                }
            }
        }

        // Runs with or without location permission, so a caller without any grant can still get a
        // coarse position.
        if (rawLat == null || rawLng == null) {
            try {
                // IP-based geolocation fallback when no device fix is available
                val url = URL(HeyBuddyBackendConfig.ipGeolocationUrl)
                val conn = url.openConnection() as HttpURLConnection
                // Connect and read each time out after 3 s, so this fallback can add several
                // seconds before returning null.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.setRequestProperty("User-Agent", "SampleAppCustomerAndroid/1.0.0")
                
                val code = conn.responseCode
                // Non-2xx replies are ignored; the body must report status "success" and carry
                // numeric lat and lon, otherwise the position stays unresolved.
                if (code in 200..299) {
                    val resp = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(resp)
                    if (json.optString("status") == "success") {
                        val ipLat = json.optDouble("lat", Double.NaN)
                        val ipLng = json.optDouble("lon", Double.NaN)
                        if (!ipLat.isNaN() && !ipLng.isNaN()) {
                            rawLat = ipLat
                            rawLng = ipLng
                            rawAccuracy = 450f // coarse accuracy assumed for IP-based fixes
                            // IP results are the only fixes marked as not native, which controls
                            // the provider name and the live flag below.
                            hasNativeFix = false
                        }
                    }
                }
            } catch (_: Exception) { }
        }

        if (rawLat != null && rawLng != null && !rawLat.isNaN() && !rawLng.isNaN()) {
            // The filter is stamped with the current time rather than the fix's own time,
            // including for cached fixes.
            val filteredState = kalmanFilter.process(
                measuredLat = rawLat,
                measuredLng = rawLng,
                accuracyMeters = rawAccuracy,
                timestampMs = System.currentTimeMillis()
            )

            // The address is resolved for the snapped point, and the returned coordinates are the
            // snapped ones, while accuracy comes from the filter.
            val streetSnap = snapPinToNearestStreet(filteredState.first, filteredState.second)
            val addressData = reverseGeocodeDetailed(streetSnap.snappedLat, streetSnap.snappedLng)

            CustomerGpsFix(
                latitude = streetSnap.snappedLat,
                longitude = streetSnap.snappedLng,
                accuracyMeters = filteredState.third,
                shortPinTitle = addressData.first,
                addressLine = addressData.second,
                cityAreaLabel = addressData.third,
                isLiveHardwareFix = hasNativeFix,
                providerName = if (hasNativeFix) "FUSED_HARDWARE_GPS" else "IP_CELL_NETWORK",
                timestampMs = System.currentTimeMillis(),
                geohashCell = streetSnap.geohashCell,
                h3HexCellId = streetSnap.h3HexCellId,
                curbOffsetMeters = streetSnap.curbOffsetMeters,
                isSnappedToStreet = true
            )
        } else {
            null
        }
    }

    /**
     * Moves the snapping work onto the IO dispatcher so a main-thread caller does not block.
     */
    suspend fun snapPinToNearestStreet(rawLat: Double, rawLng: Double): RoadSnapResult = withContext(Dispatchers.IO) {
        snapPinToNearestStreetOnIo(rawLat, rawLng)
    }

    /**
     * Returns a triple of pin title, address line and area label, as fetchFreshCurrentLocation
     * consumes it.
     */
    suspend fun reverseGeocodeDetailed(lat: Double, lng: Double): Triple<String, String, String> = withContext(Dispatchers.IO) {
        reverseGeocodeDetailedOnIo(lat, lng)
    }

    /**
     * Drops the area label and keeps the title and address line.
     */
    suspend fun reverseGeocode(lat: Double, lng: Double): Pair<String, String> {
        val detailed = reverseGeocodeDetailed(lat, lng)
        return detailed.first to detailed.second
    }

    suspend fun fetchNearbyVenuesForCoordinates(
        lat: Double,
        lng: Double,
        favouriteIds: Set<String> = emptySet(),
    ): List<PlaceSearchResult> = withContext(Dispatchers.IO) {
        // Marks each venue as a favourite by id membership; with the default empty set every
        // result is false.
        fetchNearbyVenuesForCoordinatesOnIo(lat, lng).map { it.copy(isFavourite = favouriteIds.contains(it.id)) }
    }

    suspend fun searchPlaces(
        query: String,
        referenceLat: Double,
        referenceLng: Double,
        favouriteIds: Set<String> = emptySet(),
    ): List<PlaceSearchResult> = withContext(Dispatchers.IO) {
        searchPlacesOnIo(query, referenceLat, referenceLng, favouriteIds)
    }

    companion object {
        /**
         * Holds an empty list.
         */
        val KNOWN_INDIAN_PLACES: List<PlaceSearchResult> = emptyList()
    }

    suspend fun fetchRoadRoute(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
    ): RoadRouteResult = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher so route fetching stays off the caller's thread.
        fetchRoadRouteOnIo(startLat, startLng, endLat, endLng)
    }
}
