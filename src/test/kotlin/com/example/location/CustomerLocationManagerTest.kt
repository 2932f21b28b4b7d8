package com.example.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.GeoStandInServer
import standin.StandInServers

/**
 * GlobalScope is needed because the calls in onIo and the live collector must run on IO threads
 * while the test thread keeps pumping the looper.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CustomerLocationManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One manager for each test instance, so its caches start empty in every test.
     */
    private val manager = CustomerLocationManager(app)

    @Before fun startStandIns() = StandInServers.startAll()
    @After fun stopStandIns() = StandInServers.stopAll()

    /** Runs a call off the main thread while the main looper (where Play-services and platform callbacks land) turns. */
    private fun <T> onIo(block: suspend () -> T): T {
        // Runs the block on an IO thread, not on the test thread.
        val call = GlobalScope.async(Dispatchers.IO) { block() }
        // Without idling, callbacks posted to the main looper would never run and the IO call
        // could not finish.
        while (!call.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // await returns the block's result, or throws its exception in the test thread.
        return runBlocking { call.await() }
    }

    private fun setDeviceLocation(lat: Double, lng: Double, accuracy: Float, time: Long = System.currentTimeMillis()) {
        // Only fine location is granted. Calling this again with new values feeds a later fix to
        // the same provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = lng; it.accuracy = accuracy; it.time = time
            // Stamped with Robolectric's current elapsed time, so the fix reads as taken now on
            // the device clock.
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun freshFixFromDeviceIsFilteredSnappedAndAddressed() {
        // 20 m north of Mahatma Gandhi Road, next to MG Road Metro Station; accuracy beyond the filter's clamp.
        setDeviceLocation(12.97541, 77.6067, 300f)
        // The fetch can return null, and !! makes that fail the test.
        val fix = onIo { manager.fetchFreshCurrentLocation() }!!
        assertTrue(fix.isLiveHardwareFix)
        assertEquals("FUSED_HARDWARE_GPS", fix.providerName)
        assertEquals(120f, fix.accuracyMeters) // sigma clamped by the Kalman filter
        // The raw latitude is 12.97541, so a value below 12.97535 means the fix moved south toward
        // the road. The 10–30 m band brackets the 20 m distance from the road.
        assertTrue("$fix", fix.latitude < 12.97535 && fix.curbOffsetMeters in 10.0..30.0) // moved onto the road
        assertTrue(fix.addressLine, fix.addressLine.startsWith("MG Road Metro Station, Mahatma Gandhi Road") && fix.addressLine.endsWith("· Bengaluru"))
    }

    @Test
    fun liveStreamEmitsOnNewDeviceLocation() {
        val t = System.currentTimeMillis()
        // This fix is timestamped a minute before t and is expected to be the first thing the
        // stream emits.
        setDeviceLocation(12.9716, 77.6078, 5f, t - 60_000)
        // UNLIMITED means the collector's send never suspends, so no fix is dropped while the test
        // thread waits.
        val fixes = Channel<CustomerGpsFix>(Channel.UNLIMITED)
        val collecting = GlobalScope.launch(Dispatchers.IO) { manager.observeRealTimeLocation().collect { fixes.send(it) } }
        val seed = onIo { withTimeout(10_000) { fixes.receive() } }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Waits until the manager has registered a GPS request with the shadow, so the fix set
        // below is delivered to it.
        onIo { withTimeout(10_000) { while (lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) delay(5) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)) // past the 2.2 s minimum interval
        setDeviceLocation(12.9690, 77.6084, 5f, t)
        // Fixes still north of 12.9700 come from the seed side, so they are skipped until a fix
        // near the new position at 12.9690 arrives.
        val live = onIo { withTimeout(10_000) { var f = fixes.receive(); while (f.latitude > 12.9700) f = fixes.receive(); f } }
        collecting.cancel()
        assertEquals(12.9716, seed.latitude, 1e-9)
        assertTrue("$live", live.isLiveHardwareFix && live.providerName == "LIVE_gps")
        assertTrue(live.latitude > 12.9690) // Kalman-filtered: most of the way to the new fix after 60 s, not all of it
    }

    @Test
    fun reverseGeocodeNamesTheClosestPlaceWithNominatimOrPhoton() {
        // The pair holds the full address and the "… · city" title.
        val (full, title) = onIo { manager.reverseGeocode(12.9789, 77.5995) }
        assertEquals("M Chinnaswamy Stadium, Mahatma Gandhi Road, Shivaji Nagar, Bengaluru", full)
        assertEquals("M Chinnaswamy Stadium, Mahatma Gandhi Road, Shivaji Nagar · Bengaluru", title)
        // With Nominatim down Photon answers in the same order: full address, "… · city" title, base address.
        System.setProperty("HEYBUDDY_NOMINATIM_BASE_URL", "http://127.0.0.1:1")
        // A new manager, so the address cached by the first call is not reused and the Photon path
        // is really used.
        val viaPhoton = onIo { CustomerLocationManager(app).reverseGeocodeDetailed(12.9789, 77.5995) }
        val base = "M Chinnaswamy Stadium, Mahatma Gandhi Road, Bengaluru"
        // On this path the first and third values, the full and the base address, are the same.
        assertEquals(Triple(base, "M Chinnaswamy Stadium, Mahatma Gandhi Road · Bengaluru", base), viaPhoton)
    }

    @Test
    fun placeSearchMergesSourcesWithoutDuplicatesByDistance() {
        // The last argument is the set of favourite ids. The first result is expected to be the
        // favourite Church Street Cafe.
        val results = onIo { manager.searchPlaces("cafe", 12.9752, 77.6040, setOf("photon_1009")) }
        assertEquals("Church Street Cafe", results.first().title)
        assertTrue(results.first().isFavourite)
        assertEquals(5, results.map { it.title.lowercase() }.distinct().size)
        // Five distinct lower-case titles across five results means no two results share a title,
        // ignoring case.
        assertEquals(5, results.size)
        assertEquals(results.sortedBy { it.distanceKm }, results)
    }

    @Test
    fun nearbyVenuesAndEmptyQuerySearch() {
        val nearby = onIo { manager.fetchNearbyVenuesForCoordinates(12.9716, 77.5946) }
        assertTrue("$nearby", nearby.size >= 3 && nearby.all { it.distanceKm <= 6.0 && it.id.startsWith("nearby_") })
        // A blank query is expected to return the nearby venues, with the favourite id marking
        // only the first of them.
        val viaSearch = onIo { manager.searchPlaces("  ", 12.9716, 77.5946, setOf(nearby.first().id)) }
        assertEquals(listOf(nearby.first().copy(isFavourite = true)) + nearby.drop(1), viaSearch)
    }

    @Test
    fun roadRouteBetweenTwoPoints() {
        val route = onIo { manager.fetchRoadRoute(12.9716, 77.6078, 12.9350, 77.6245) }
        assertTrue(route.isRealOsrmRoute)
        assertEquals("Brigade Road, 80 Feet Road", route.roadSummary)
        assertTrue(route.polylinePoints.size > 10)
        val ends = route.polylinePoints.first() to route.polylinePoints.last()
        val km = GeoMath.haversineDistanceKm(ends.first.latitude, ends.first.longitude, ends.second.latitude, ends.second.longitude)
        // The route's distance is checked against the straight line between the polyline's two
        // ends, within 0.06 km.
        assertEquals(km, route.distanceKm, 0.06)
        // The time is checked at 25 km/h: for example, 5 km × 60 / 25 = 12 minutes, with 1 minute
        // of slack.
        assertEquals(route.distanceKm * 60 / 25, route.durationMinutes.toDouble(), 1.0)
    }

    @Test
    fun snapMovesPinOntoNearestStreetOnlyWithin45m() {
        val near = onIo { manager.snapPinToNearestStreet(12.9701, 77.6050) }
        assertEquals("Residency Road", near.streetName)
        val offset = GeoMath.haversineDistanceKm(12.9701, 77.6050, near.snappedLat, near.snappedLng) * 1000
        assertTrue(near.isSnappedToRoad && offset > 10.0)
        // The reported curb offset is the haversine distance in metres from the pin to the snapped
        // point, within 0.1 m.
        assertEquals(offset, near.curbOffsetMeters, 0.1)
        val far = onIo { manager.snapPinToNearestStreet(12.9640, 77.6010) }
        // A pin with no street close enough comes back with its own coordinates.
        assertEquals(12.9640 to 77.6010, far.snappedLat to far.snappedLng)
    }

    @Test
    fun ipFallbackWithoutPermission() {
        System.setProperty(GeoStandInServer.IP_LOCATION_SETTING, "12.9352,77.6247")
        val fix = try { onIo { manager.fetchFreshCurrentLocation() }!! } finally { System.clearProperty(GeoStandInServer.IP_LOCATION_SETTING) }
        assertFalse(fix.isLiveHardwareFix)
        assertEquals("IP_CELL_NETWORK", fix.providerName)
        assertEquals(120f, fix.accuracyMeters) // 450 m assumed for IP, clamped by the filter
        assertTrue(fix.addressLine, fix.addressLine.startsWith("Koramangala Social Cafe, 80 Feet Road"))
    }

    @Test
    fun cachesAnswerAndFallbacksApplyWhenServicesAreDown() {
        val route = onIo { manager.fetchRoadRoute(12.9716, 77.6078, 12.9350, 77.6245) }
        val snap = onIo { manager.snapPinToNearestStreet(12.9701, 77.6050) }
        val address = onIo { manager.reverseGeocodeDetailed(12.9701, 77.6050) }
        StandInServers.geo!!.stop() // the settings still point at its (now closed) port
        // Same rounded keys (route 4 decimals, snap 5); the last address is reused within 50 m and 15 s.
        assertEquals(route, onIo { manager.fetchRoadRoute(12.97161, 77.60781, 12.9350, 77.6245) })
        assertEquals(snap, onIo { manager.snapPinToNearestStreet(12.970101, 77.605001) })
        // This point is about 25 m from the cached address's point: 0.0002° of latitude is about
        // 22 m and 0.0001° of longitude is about 11 m.
        assertEquals(address, onIo { manager.reverseGeocodeDetailed(12.9703, 77.6051) })

        // New endpoints with no cached route and the service down lead to the fallback route.
        val fallback = onIo { manager.fetchRoadRoute(12.9716, 77.5946, 12.9352, 77.6245) }
        assertFalse(fallback.isRealOsrmRoute)
        assertEquals(6, fallback.polylinePoints.size)
        val km = GeoMath.haversineDistanceKm(12.9716, 77.5946, 12.9352, 77.6245)
        // The fallback distance is the straight-line distance × 1.28, rounded to 0.1 km. Here
        // about 5.19 km × 1.28 ≈ 6.64, which gives 6.6.
        assertEquals((km * 1.28 * 10).roundToInt() / 10.0, fallback.distanceKm, 0.0)
        // An uncached pin with the service down stays where it is and is not marked as snapped.
        val rawPin = onIo { manager.snapPinToNearestStreet(13.0, 77.6) }
        assertFalse(rawPin.isSnappedToRoad)
        assertEquals(13.0, rawPin.snappedLat, 0.0)
        // With no address source, the first value is the coordinates with 4 decimals and
        // hemisphere letters.
        assertEquals("13.0000° N, 77.6000° E", onIo { manager.reverseGeocodeDetailed(13.0, 77.6) }.first)
    }
}
