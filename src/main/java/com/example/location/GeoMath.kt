package com.example.location

import kotlin.math.pow

object GeoMath {
    private const val EARTH_RADIUS_KM = 6371.0

    /**
     * Great-circle distance in km, treating the Earth as a sphere of radius 6371 km.
     */
    fun haversineDistanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val l1 = Math.toRadians(lat1)
        val l2 = Math.toRadians(lat2)
        val a = Math.sin(dLat / 2.0).pow(2.0) +
                Math.cos(l1) * Math.cos(l2) * Math.sin(dLng / 2.0).pow(2.0)
        // The clamp stops a rounding excess above 1 from making asin return NaN.
        val c = 2.0 * Math.asin(Math.sqrt(a.coerceIn(0.0, 1.0)))
        return EARTH_RADIUS_KM * c
    }

    /**
     * Bearing (azimuth) from point p1 to p2 by change in lat and long using simple trigonometry.
     * Returns value in range [0, 360) degrees, where 0 is North, 90 is East, etc.
     */
    fun bearingDegrees(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val l1Rad = Math.toRadians(lat1)
        val l2Rad = Math.toRadians(lat2)
        val deltaLng = Math.toRadians(lng2 - lng1)

        val y = Math.sin(deltaLng) * Math.cos(l2Rad)
        val x = Math.cos(l1Rad) * Math.sin(l2Rad) -
                Math.sin(l1Rad) * Math.cos(l2Rad) * Math.cos(deltaLng)
        val brngRad = Math.atan2(y, x)
        // atan2 gives (-180, 180]. Adding 360 and taking the remainder maps it into [0, 360), e.g.
        // -90 becomes 270.
        val brngDeg = (Math.toDegrees(brngRad) + 360.0) % 360.0
        return brngDeg.toFloat()
    }

    /**
     * Builds a curved street-like polyline connecting start and end coordinates.
     * Produces 6 points: the start, four fixed-ratio intermediate nodes and the end.
     */
    fun buildFallbackStreetPolyline(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double
    ): List<GeoLatLng> {
        val deltaLat = endLat - startLat
        val deltaLng = endLng - startLng

        // Intermediate nodes advance latitude and longitude at different rates to form a curve
        return listOf(
            GeoLatLng(startLat, startLng),
            GeoLatLng(startLat + 0.18 * deltaLat, startLng + 0.06 * deltaLng),
            GeoLatLng(startLat + 0.36 * deltaLat, startLng + 0.32 * deltaLng),
            GeoLatLng(startLat + 0.52 * deltaLat, startLng + 0.64 * deltaLng),
            GeoLatLng(startLat + 0.78 * deltaLat, startLng + 0.85 * deltaLng),
            GeoLatLng(endLat, endLng)
        )
    }

    /**
     * Performs linear interpolation along a multi-node polyline using relative fraction progress.
     * @param points List of geographic polyline corners
     * @param progress Fraction ratio [0.0, 1.0] of the path traversed
     * @return Interpolated lat/lng coordinates
     */
    fun interpolateAlongPolyline(
        points: List<GeoLatLng>,
        progress: Float
    ): GeoLatLng {
        // An empty list yields (0, 0) instead of throwing.
        if (points.isEmpty()) return GeoLatLng(0.0, 0.0)
        if (points.size == 1) return points.first()

        val clampedProgress = progress.coerceIn(0f, 1f)
        
        // Multi-segment steps progression
        val segments = points.size - 1
        // With 6 points and progress 0.5 there are 5 segments, so exactIndex is 2.5, floor 2 and
        // fraction 0.5. At progress 1, floor clamps to 4 with fraction 1, giving the last point.
        val exactIndex = clampedProgress * segments
        val floorIndex = exactIndex.toInt().coerceIn(0, segments - 1)
        val fraction = (exactIndex - floorIndex).coerceIn(0f, 1f)

        val p1 = points[floorIndex]
        val p2 = points[floorIndex + 1]

        val lat = p1.latitude + (p2.latitude - p1.latitude) * fraction
        val lng = p1.longitude + (p2.longitude - p1.longitude) * fraction

        return GeoLatLng(lat, lng)
    }

    /**
     * Compute heading angle at current progress along polyline path.
     */
    fun bearingAlongPolyline(
        points: List<GeoLatLng>,
        progress: Float
    ): Float {
        // Fewer than two points have no direction, so 0 (north) is returned.
        if (points.size < 2) return 0f
        // At the end of the path, the bearing is that of the final segment.
        val clampedProgress = progress.coerceIn(0f, 0.999f)
        val segments = points.size - 1
        val exactIndex = clampedProgress * segments
        val floorIndex = exactIndex.toInt().coerceIn(0, segments - 1)

        val p1 = points[floorIndex]
        val p2 = points[floorIndex + 1]
        return bearingDegrees(p1.latitude, p1.longitude, p2.latitude, p2.longitude)
    }
}
