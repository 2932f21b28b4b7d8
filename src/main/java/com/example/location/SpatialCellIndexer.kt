/*
 * Derives spatial cell ids from a coordinate: a base-32 geohash built by halving the longitude and
 * latitude ranges in turn, a fixed-length hex id packed from quantized coordinates, and the
 * seven-character geohash cells around a point, found by re-encoding shifted coordinates.
 */
package com.example.location

object SpatialCellIndexer {
    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"
    /**
     * Seven characters hold 18 longitude bits and 17 latitude bits, so one cell spans 360/2^18 by
     * 180/2^17, the same number of degrees on each axis.
     */
    private const val SEVEN_CHAR_CELL_DEGREES = 180.0 / (1 shl 17)

    fun encodeGeohash(latitude: Double, longitude: Double, precision: Int = 8): String {
        val clampedLat = latitude.coerceIn(-89.9999, 89.9999)
        val clampedLng = longitude.coerceIn(-179.9999, 179.9999)
        
        var isEven = true
        var bit = 0
        var ch = 0
        val geohash = StringBuilder()
        
        var latMin = -90.0
        var latMax = 90.0
        var lngMin = -180.0
        var lngMax = 180.0
        
        // Precision is forced into 4..10 characters, so 12 gives ten characters and 2 gives four.
        val totalMaxBits = precision.coerceIn(4, 10) * 5
        
        while (geohash.length < totalMaxBits / 5) {
            // Even bits refine longitude and odd bits latitude; each set bit marks the upper half
            // and fills the character from its high bit down.
            if (isEven) {
                val mid = (lngMin + lngMax) / 2.0
                if (clampedLng >= mid) {
                    ch = ch or (1 shl (4 - bit))
                    lngMin = mid
                } else {
                    lngMax = mid
                }
            } else {
                val mid = (latMin + latMax) / 2.0
                if (clampedLat >= mid) {
                    ch = ch or (1 shl (4 - bit))
                    latMin = mid
                } else {
                    latMax = mid
                }
            }
            isEven = !isEven
            if (bit < 4) {
                bit++
            } else {
                // Every fifth bit, the value 0..31 picks a base-32 digit and the accumulators
                // reset.
                geohash.append(BASE32[ch])
                bit = 0
                ch = 0
            }
        }
        
        return geohash.toString()
    }

    // Packs quantized coordinates into a hex id with an H3-like "89" prefix.
    fun encodeH3StyleCell(latitude: Double, longitude: Double): String {
        // Offsets make in-range values non-negative, and toLong truncates them to thousandths of a
        // degree.
        val latQuant = ((latitude + 90.0) * 1000.0).toLong()
        val lngQuant = ((longitude + 180.0) * 1000.0).toLong()
        val coordNum = (latQuant shl 20) xor lngQuant xor 0x8960145L
        val hex = coordNum.toULong().toString(16)
        // Keeping the last nine hex digits, zero-padded, makes every id eleven characters long.
        return "89" + hex.takeLast(9).padStart(9, '0')
    }
    
    // Geohash cells of the 3x3 neighbourhood around the point, duplicates removed.
    fun getDispatchRingCells(latitude: Double, longitude: Double): List<String> {
        val cells = mutableSetOf<String>()
        val latOffsets = listOf(-1, 0, 1)
        val lngOffsets = listOf(-1, 0, 1)
        
        for (latOffset in latOffsets) {
            for (lngOffset in lngOffsets) {
                // One step of exactly one 7-character cell, 180/2^17 = 360/2^18 (about 0.00137)
                // degrees on each axis, lands in the adjacent cell from anywhere in this one.
                val neighborLat = latitude + (latOffset * SEVEN_CHAR_CELL_DEGREES)
                val neighborLng = longitude + (lngOffset * SEVEN_CHAR_CELL_DEGREES)
                cells.add(encodeGeohash(neighborLat, neighborLng, 7))
            }
        }
        // The set keeps insertion order, so the list starts at the south-west neighbour and holds
        // at most nine cells.
        return cells.toList()
    }
}
