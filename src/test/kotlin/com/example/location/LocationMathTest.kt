/*
 * Checks the pure geometry, GPS filtering and cell-indexing helpers against fixed coordinates.
 * GeoMath is tested for great-circle distance, bearings and polyline interpolation.
 * GpsKalmanFilter is tested for its first fix, clamping, outlier damping and reset.
 * SpatialCellIndexer is tested for geohash length rules and the dispatch ring.
 */
package com.example.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationMathTest {
    @Test
    fun distanceAndBearing() {
        // One degree of latitude on a 6371 km sphere.
        assertEquals(111.195, GeoMath.haversineDistanceKm(0.0, 0.0, 1.0, 0.0), 0.01)
        // Due north from the origin is 0°, and due west is 270 rather than -90, so bearings are
        // expected in the 0..360 range.
        assertEquals(0f, GeoMath.bearingDegrees(0.0, 0.0, 1.0, 0.0), 0.01f)
        assertEquals(270f, GeoMath.bearingDegrees(0.0, 0.0, 0.0, -1.0), 0.01f)
    }

    @Test
    fun polylineInterpolationAndBearingAlongIt() {
        val line = GeoMath.buildFallbackStreetPolyline(12.0, 77.0, 13.0, 78.0)
        assertEquals(6, line.size)
        assertEquals(GeoLatLng(12.0, 77.0), line.first())
        assertEquals(GeoLatLng(13.0, 78.0), line.last())
        // A fraction past 1 is held at the last vertex instead of running beyond it.
        assertEquals(GeoLatLng(13.0, 78.0), GeoMath.interpolateAlongPolyline(line, 1.5f))
        val mid = GeoMath.interpolateAlongPolyline(listOf(GeoLatLng(0.0, 0.0), GeoLatLng(2.0, 0.0)), 0.5f)
        assertEquals(1.0, mid.latitude, 1e-9)
        // An empty polyline yields the origin (0, 0) instead of throwing.
        assertEquals(GeoLatLng(0.0, 0.0), GeoMath.interpolateAlongPolyline(emptyList(), 0.3f))
        assertEquals(90f, GeoMath.bearingAlongPolyline(listOf(GeoLatLng(0.0, 0.0), GeoLatLng(0.0, 1.0)), 1f), 0.01f)
        assertEquals(0f, GeoMath.bearingAlongPolyline(listOf(GeoLatLng(0.0, 0.0)), 0.5f))
    }

    @Test
    fun kalmanFilterInitialisesClampsAndDampsOutliers() {
        val filter = GpsKalmanFilter()
        val first = filter.process(12.9716, 77.5946, 500f, 0L)
        assertEquals(120f, first.third) // sigma clamped to 120 m
        val second = filter.process(12.9716, 77.5946, 1f, 1000L)
        assertTrue(second.third in 2f..65f)

        // A 1 km jump in 1 s with poor accuracy is an outlier: it moves the estimate far less.
        val a = GpsKalmanFilter().apply { process(12.0, 77.0, 20f, 0L) }
        val b = GpsKalmanFilter().apply { process(12.0, 77.0, 10f, 0L) }
        // 0.009° of latitude is about 0.009 × 111.195 ≈ 1.0 km. Filter b makes the same jump with
        // 10 m accuracy and serves as the baseline.
        val outlier = a.process(12.009, 77.0, 20f, 1000L)
        val normal = b.process(12.009, 77.0, 10f, 1000L)
        assertTrue(outlier.first - 12.0 < normal.first - 12.0)

        // After reset the next fix is returned exactly as given (delta 0.0), with nothing carried
        // over from earlier fixes.
        filter.reset()
        assertEquals(13.0, filter.process(13.0, 78.0, 5f, 5000L).first, 0.0)
    }

    @Test
    fun geohashAndCells() {
        assertEquals("u4pruydqqv", SpatialCellIndexer.encodeGeohash(57.64911, 10.40744, 10))
        // Precision 1 still gives 4 characters, and the next check asks for 12 and gets 10, so
        // requests outside 4..10 are held to that range.
        assertEquals(4, SpatialCellIndexer.encodeGeohash(12.9716, 77.5946, 1).length)
        assertEquals(10, SpatialCellIndexer.encodeGeohash(90.0, 180.0, 12).length)
        val cell = SpatialCellIndexer.encodeH3StyleCell(12.9716, 77.5946)
        assertTrue(cell.startsWith("89") && cell.length == 11)
        val ring = SpatialCellIndexer.getDispatchRingCells(12.9716, 77.5946)
        assertTrue(ring.size in 2..9 && ring.all { it.length == 7 })
        // The ring must include the point's own precision-7 geohash.
        assertTrue(SpatialCellIndexer.encodeGeohash(12.9716, 77.5946, 7) in ring)
    }
}
