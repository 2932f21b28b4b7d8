/*
 * Turns a latitude and longitude into three display strings: a full address, a short title and a
 * base address that includes the city. It tries providers in a fixed order (a memory cache, a
 * recent nearby result, the Google Geocoding API when a key is set, Nominatim, Photon, then
 * Android's Geocoder) and returns the first usable answer. Each network stage catches its own
 * exceptions and treats non-2xx codes or empty payloads as a miss, so any failure falls through to
 * the next stage. The chain ends in a formatted-coordinate string. Every produced result is stored
 * through cacheGeocodeResult under a key rounded to four decimals.
 */
package com.example.location

import android.location.Geocoder
import com.example.data.remote.HeyBuddyBackendConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

/**
 * Each HTTP request here and the Geocoder lookup block the calling coroutine's thread until they
 * finish or time out. The connection stages allow roughly 2.2 to 2.4 seconds each for connecting
 * and for reading.
 */
@Suppress("DEPRECATION")
suspend fun CustomerLocationManager.reverseGeocodeDetailedOnIo(lat: Double, lng: Double): Triple<String, String, String> {
    val nowMs = System.currentTimeMillis()
    // Rounding to four decimals lets nearby fixes share one cache entry; for example, 12.971598
    // and 77.594566 give the key "12.9716,77.5946". Locale.US keeps the decimal point a dot
    // whatever the device locale is.
    val cacheKey = String.format(Locale.US, "%.4f,%.4f", lat, lng)

    // Return exact cache hit instantly
    reverseGeocodeCache[cacheKey]?.let { return it }

    // This reuse applies only when the last entry is under 15 seconds old and under 50 meters
    // away, so small GPS jitter gets no new lookup. The hit is also stored under the new key.
    lastGeocodedEntry?.let { lastEntry ->
        val isRecentEnough = nowMs - lastEntry.timestampMs < 15_000L
        if (isRecentEnough) {
            // The distance comes back in kilometers, so it is scaled by 1000; a 0.03 km result
            // becomes 30 meters and passes the check.
            val distanceMeters = GeoMath.haversineDistanceKm(lat, lng, lastEntry.lat, lastEntry.lng) * 1_000.0
            if (distanceMeters < 50.0) {
                // Return spatially close transient location address
                reverseGeocodeCache.put(cacheKey, lastEntry.addressData)
                return lastEntry.addressData
            }
        }
    }

    val apiKey = HeyBuddyBackendConfig.googleMapsApiKey
    // The Google stage is skipped entirely when no key is configured, and control goes straight to
    // Nominatim.
    if (apiKey.isNotBlank()) {
        try {
            // The key is URL-encoded so any reserved characters in it cannot break the query
            // string.
            val encodedKey = java.net.URLEncoder.encode(apiKey, "UTF-8")
            val urlStr = String.format(
                Locale.US,
                HeyBuddyBackendConfig.googleGeocodingBaseUrl + "/maps/api/geocode/json?latlng=%.6f,%.6f&key=%s",
                lat, lng, encodedKey
            )
            val url = java.net.URL(urlStr)
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 2400
            connection.readTimeout = 2400
            // Reading responseCode sends the request. Any code outside 200 to 299 skips parsing
            // and falls through to Nominatim without throwing.
            val code = connection.responseCode
            if (code in 200..299) {
                val inputStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream))
                // use closes the reader and the connection's stream even if readText throws.
                val responseText = reader.use { it.readText() }
                val jsonObj = org.json.JSONObject(responseText)
                val resultsArray = jsonObj.optJSONArray("results")
                if (resultsArray != null && resultsArray.length() > 0) {
                    val firstResult = resultsArray.getJSONObject(0)
                    val formattedAddress = firstResult.optString("formatted_address", "")
                    if (formattedAddress.isNotBlank()) {
                        // Worked example: "12 MG Road, Ashok Nagar, Bengaluru, Karnataka 560001,
                        // India" splits into five parts. The focus is "12 MG Road, Ashok Nagar",
                        // the city is the third part from the end ("Bengaluru"), and the title is
                        // "12 MG Road, Ashok Nagar · Bengaluru".
                        val parts = formattedAddress.split(",").map { it.trim() }
                        val focusAddress = parts.take(2).joinToString(", ")
                        // With fewer than three parts the index is negative, so getOrNull returns
                        // null and the first part is used instead. The "India" default only
                        // applies to an empty list, which the isNotBlank check above already rules
                        // out.
                        val cityName = parts.getOrNull(parts.size - 3) ?: parts.firstOrNull() ?: "India"
                        // The city is appended only when the focus text does not already mention
                        // it, which avoids repeating the city name.
                        val baseAddr = if (focusAddress.contains(cityName, ignoreCase = true)) focusAddress else "$focusAddress, $cityName"
                        val title = "$focusAddress · $cityName"
                        val result = Triple(parts.take(4).joinToString(", "), title, baseAddr)
                        return cacheGeocodeResult(cacheKey, lat, lng, result)
                    }
                }
            }
        } catch (e: Exception) {
            // Swallow network or API failure, fallback to OSM Nominatim
        }
    }

    try {
        val urlStr = String.format(
            Locale.US,
            HeyBuddyBackendConfig.nominatimBaseUrl + "/reverse?format=jsonv2&lat=%.6f&lon=%.6f&zoom=18&addressdetails=1",
            lat, lng
        )
        val url = java.net.URL(urlStr)
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 2400
        connection.readTimeout = 2400
        // Nominatim is sent an identifying User-Agent and an English (India) language preference,
        // which shapes the language of display_name.
        connection.setRequestProperty("User-Agent", "QuickPalCustomerAndroid/1.0.0 (quickpal.example)")
        connection.setRequestProperty("Accept-Language", "en-IN,en;q=0.9")
        val code = connection.responseCode
        if (code in 200..299) {
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            val responseText = reader.use { it.readText() }
            val jsonObj = org.json.JSONObject(responseText)
            val displayName = jsonObj.optString("display_name", "")
            val address = jsonObj.optJSONObject("address")
            if (address != null && displayName.isNotBlank()) {
                // Formulate user-friendly local address parts
                val hotelName = address.optString("amenity").ifBlank { address.optString("shop").ifBlank { address.optString("building").ifBlank { jsonObj.optString("name") } } }
                val streetName = address.optString("road").ifBlank { address.optString("pedestrian") }
                val localArea = address.optString("neighbourhood").ifBlank { address.optString("suburb").ifBlank { address.optString("residential").ifBlank { address.optString("city_district") } } }
                // If every city-like field is blank, the city becomes "Local Area" so the later
                // joins never produce an empty city.
                val city = address.optString("city").ifBlank { address.optString("town").ifBlank { address.optString("state_district").ifBlank { address.optString("county") } } }.ifBlank { "Local Area" }
                
                val parts = mutableListOf<String>()
                // Parts that merely repeat the city are dropped. For road "MG Road", neighbourhood
                // "Ashok Nagar" and city "Bengaluru", parts becomes [MG Road, Ashok Nagar].
                if (hotelName.isNotBlank() && !hotelName.equals(city, ignoreCase = true)) parts.add(hotelName)
                if (streetName.isNotBlank() && !streetName.equals(city, ignoreCase = true)) parts.add(streetName)
                if (localArea.isNotBlank() && !localArea.equals(city, ignoreCase = true)) parts.add(localArea)
                
                val baseStreet = if (parts.isNotEmpty()) parts.distinct().joinToString(", ") else {
                    // When no structured parts exist, the first display_name segment that is
                    // neither the city nor "India" is used. If no such segment exists, "Central
                    // <city>" is used.
                    val fallbackParts = displayName.split(",").map { it.trim() }.filter { it.isNotBlank() && !it.equals(city, ignoreCase = true) && !it.equals("India", ignoreCase = true) }
                    fallbackParts.firstOrNull() ?: "Central $city"
                }
                
                val baseAddr = if (baseStreet.contains(city, ignoreCase = true)) baseStreet else "$baseStreet, $city"
                val title = if (baseStreet.isBlank() || baseStreet.equals(city, ignoreCase = true)) city else "$baseStreet · $city"
                // The full address is the first four comma segments of display_name, each trimmed.
                val fullAddr = displayName.split(",").take(4).joinToString(", ") { it.trim() }
                
                val result = Triple(fullAddr, title, baseAddr)
                return cacheGeocodeResult(cacheKey, lat, lng, result)
            }
        }
    } catch (e: Exception) {
        // Nominatim unreachable, proceed to Photon fallback
    }

    try {
        val urlStr = String.format(
            Locale.US,
            HeyBuddyBackendConfig.photonBaseUrl + "/reverse?lat=%.6f&lon=%.6f",
            lat, lng
        )
        val url = java.net.URL(urlStr)
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 2200
        connection.readTimeout = 2200
        connection.setRequestProperty("User-Agent", "QuickPalCustomerAndroid/1.0.0")
        val code = connection.responseCode
        if (code in 200..299) {
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            val responseText = reader.use { it.readText() }
            val jsonObj = org.json.JSONObject(responseText)
            val featuresArray = jsonObj.optJSONArray("features")
            if (featuresArray != null && featuresArray.length() > 0) {
                val props = featuresArray.getJSONObject(0).optJSONObject("properties")
                if (props != null) {
                    val name = props.optString("name", "")
                    val street = props.optString("street", "")
                    // The nested optString supplies the fallback, so locality is used only when
                    // district is missing; a missing state likewise yields "Local Area".
                    val area = props.optString("district", props.optString("locality", ""))
                    val city = props.optString("city", props.optString("state", "Local Area"))
                    
                    // The name, street and area values are filtered against the city and
                    // deduplicated, and at most two of them make up the base street.
                    val parts = listOf(name, street, area).filter { it.isNotBlank() && !it.equals(city, ignoreCase = true) }.distinct()
                    val baseStreet = if (parts.isNotEmpty()) parts.take(2).joinToString(", ") else "Central $city"
                    val baseAddr = if (baseStreet.contains(city, ignoreCase = true)) baseStreet else "$baseStreet, $city"
                    val title = listOf(baseStreet, city).filter { it.isNotBlank() }.distinct().joinToString(", ")
                    val fullAddr = "$baseStreet · $city"
                    
                    // In this stage, the first element of the Triple is the comma-joined title and
                    // the second is the "·" form.
                    val result = Triple(title, fullAddr, baseAddr)
                    return cacheGeocodeResult(cacheKey, lat, lng, result)
                }
            }
        }
    } catch (e: Exception) {
        // Photon unreachable
    }

    try {
        @Suppress("DEPRECATION")
        if (Geocoder.isPresent()) {
            val geocoder = Geocoder(context, Locale.getDefault())
            @Suppress("DEPRECATION")
            val addrList = geocoder.getFromLocation(lat, lng, 1)
            if (!addrList.isNullOrEmpty()) {
                val addr = addrList.first()
                // The city is the first non-blank value among locality, subAdminArea and
                // adminArea, in that order, and "Local Area" if all three are missing.
                val city = addr.locality?.takeIf { it.isNotBlank() } ?: addr.subAdminArea?.takeIf { it.isNotBlank() } ?: addr.adminArea?.takeIf { it.isNotBlank() } ?: "Local Area"
                val adminArea = addr.adminArea ?: ""
                val postalCode = addr.postalCode ?: ""
                val fullAddrSnippet = addr.getAddressLine(0) ?: ""
                
                // Construct details from explicit address fields, skipping purely numeric names
                val streetParts = mutableListOf<String>()
                addr.thoroughfare?.takeIf { it.isNotBlank() && !it.equals(city, ignoreCase = true) }?.let { streetParts.add(it) }
                addr.subLocality?.takeIf { it.isNotBlank() && !it.equals(city, ignoreCase = true) }?.let { streetParts.add(it) }
                // The feature name is added only if it has at least one character other than a
                // digit, '+' or '-'. This rejects house numbers like "12" and postal codes like
                // "560001", and it also skips names that are already present or equal to the
                // postal code.
                addr.featureName?.takeIf { it.isNotBlank() && !it.equals(city, ignoreCase = true) && !it.equals(postalCode, ignoreCase = true) && !streetParts.contains(it) && it.any { char -> !char.isDigit() && char != '+' && char != '-' } }?.let { streetParts.add(it) }
                
                // Unpack ambiguous lines if structured roads are missing
                if (streetParts.isEmpty() && fullAddrSnippet.isNotBlank()) {
                    val split = fullAddrSnippet.split(",").map { it.trim() }
                    val cleanLines = split.filter { line ->
                        line.isNotBlank() &&
                        !line.equals("India", ignoreCase = true) &&
                        !line.equals(city, ignoreCase = true) &&
                        !line.equals(adminArea, ignoreCase = true) &&
                        (postalCode.isEmpty() || !line.contains(postalCode)) &&
                        line.any { char -> !char.isDigit() && char != '+' && char != '-' }
                    }
                    streetParts.addAll(cleanLines.take(2))
                }
                
                val baseStreet = if (streetParts.isNotEmpty()) {
                    streetParts.distinct().joinToString(", ")
                } else {
                    // With no street parts at all, a subAdminArea that differs from the city
                    // serves as the base. Otherwise the base is "Central <city>".
                    if (!addr.subAdminArea.isNullOrBlank() && !addr.subAdminArea!!.equals(city, ignoreCase = true)) {
                        addr.subAdminArea!!
                    } else {
                        "Central $city"
                    }
                }
                
                // Ensure the base address contains the city
                val baseAddr = if (baseStreet.contains(city, ignoreCase = true)) baseStreet else "$baseStreet, $city"
                // When the base equals the city, the title becomes the city plus the admin area if
                // it differs, such as "Bengaluru, Karnataka".
                val title = buildString {
                    if (baseStreet.isNotBlank() && !baseStreet.equals(city, ignoreCase = true)) {
                        append("$baseStreet · $city")
                    } else {
                        append(city)
                        if (adminArea.isNotBlank() && !adminArea.equals(city, ignoreCase = true)) {
                            append(", $adminArea")
                        }
                    }
                }
                
                // Priority 1: Use the address line from Android Geocoder if non-blank
                // Priority 2: Fall back to the base address with admin area and postal code
                val finalFullAddr = if (fullAddrSnippet.isNotBlank()) {
                    fullAddrSnippet
                } else {
                    "$baseAddr, $adminArea $postalCode".trim().removeSuffix(",")
                }
                
                // Cache and return the result
                val result = Triple(finalFullAddr, title, baseAddr)
                return cacheGeocodeResult(cacheKey, lat, lng, result)
            }
        }
    } catch (e: Exception) {
        // Fallback later
    }

    // Ultimate bulletproof fallback
    val latLngFallback = String.format(Locale.US, "%.4f° N, %.4f° E", lat, lng)
    // This result is built purely from the coordinates, so the function produces a value even when
    // every provider fails. The result is cached like any other, so later calls with the same
    // rounded key get it from the cache.
    val fallbackResult = Triple(latLngFallback, "Live GPS · $latLngFallback", latLngFallback)
    return cacheGeocodeResult(cacheKey, lat, lng, fallbackResult)
}
