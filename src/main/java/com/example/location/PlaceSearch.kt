/*
 * Searches for places matching a text query on the IO dispatcher by asking a Photon endpoint, then
 * a Nominatim endpoint, and then the platform Geocoder when fewer than three results exist. All
 * three sources append PlaceSearchResult entries to one shared list. The two web sources skip any
 * title already present (ignoring case), while Geocoder entries are added without that check. An
 * exception in any source is swallowed, so later sources still run and earlier results are kept.
 * Distances are haversine kilometres rounded to one decimal, and the returned list is sorted
 * nearest first.
 */
package com.example.location

import android.location.Geocoder
import com.example.data.remote.HeyBuddyBackendConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * favouriteIds is matched against the ids built below, which carry a photon_, osm_ or geo_ prefix,
 * so a favourite marks a result only when its stored id was built the same way.
 */
suspend fun CustomerLocationManager.searchPlacesOnIo(
    query: String,
    referenceLat: Double,
    referenceLng: Double,
    favouriteIds: Set<String>
): List<PlaceSearchResult> = withContext(Dispatchers.IO) {
    // Trimming makes a whitespace-only query count as empty, and the trimmed text is what every
    // source receives.
    val q = query.trim()
    if (q.isEmpty()) {
        // An empty or whitespace-only query returns nearby venues, whose favourite flags
        // fetchNearbyVenuesForCoordinates sets from favouriteIds.
        return@withContext fetchNearbyVenuesForCoordinates(referenceLat, referenceLng, favouriteIds)
    }

    val results = mutableListOf<PlaceSearchResult>()

    // 1) Photon search, restricted to Indian coordinates
    try {
        // Locale.US keeps a dot as the decimal separator in %.5f, so 12.971599 becomes "12.97160"
        // even on devices whose locale writes decimal commas.
        val photonUrl = String.format(
            Locale.US,
            HeyBuddyBackendConfig.photonBaseUrl + "/api/?q=%s&lat=%.5f&lon=%.5f&limit=8&lang=en",
            URLEncoder.encode(q, "UTF-8"),
            referenceLat,
            referenceLng
        )
        val conn = (URL(photonUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Connect and read timeouts apply separately, so a slow Photon call can last longer
            // than 2.2 s in total before it fails.
            connectTimeout = 2200
            readTimeout = 2200
            setRequestProperty("User-Agent", "ExampleCustomerAndroid/1.0.0")
        }
        // Reading responseCode sends the request, and a non-2xx status simply yields nothing from
        // this source.
        if (conn.responseCode in 200..299) {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val features = json.optJSONArray("features")
            if (features != null) {
                for (i in 0 until features.length()) {
                    val f = features.getJSONObject(i)
                    val geom = f.optJSONObject("geometry") ?: continue
                    val coords = geom.optJSONArray("coordinates") ?: continue
                    // GeoJSON orders coordinates as longitude and then latitude, and a missing
                    // value becomes NaN so the feature is skipped.
                    val destLng = coords.optDouble(0, Double.NaN)
                    val destLat = coords.optDouble(1, Double.NaN)
                    if (destLat.isNaN() || destLng.isNaN()) continue
                    
                    // Strict Indian bounds check
                    if (destLat !in 6.0..37.5 || destLng !in 68.0..97.5) continue
                    
                    val props = f.optJSONObject("properties") ?: continue
                    val countryCode = props.optString("countrycode", "")
                    // A blank or absent country code passes, and only a non-blank code other than
                    // "in" in any case drops the feature.
                    if (countryCode.isNotBlank() && !countryCode.equals("in", ignoreCase = true)) continue
                    
                    // The title falls back to the street when the name is blank, and a feature
                    // with neither is dropped.
                    var title = props.optString("name", "")
                    if (title.isBlank()) {
                        title = props.optString("street", "")
                    }
                    if (title.isBlank()) continue
                    
                    val street = props.optString("street", "")
                    // The fallback applies only when the key is absent, so an empty district does
                    // not fall back to locality, and the city falls back to the state and then to
                    // "India".
                    val subLoc = props.optString("district", props.optString("locality", ""))
                    val city = props.optString("city", props.optString("state", "India"))
                    val osmType = props.optString("osm_value", "Public Venue")
                    
                    // Build the address from the non-blank parts, without repeats
                    val addressParts = mutableListOf<String>()
                    if (title.isNotBlank()) addressParts.add(title)
                    if (street.isNotBlank()) addressParts.add(street)
                    if (subLoc.isNotBlank()) addressParts.add(subLoc)
                    if (city.isNotBlank()) addressParts.add(city)
                    
                    // distinct removes exact repeats, so a title taken from the street gives "MG
                    // Road, Indiranagar" instead of "MG Road, MG Road, Indiranagar".
                    val fullAddr = addressParts.distinct().joinToString(", ")
                    // Rounds to one decimal, for example 3.46 km times 10 is 34.6, which rounds to
                    // 35 and gives 3.5.
                    val distKm = GeoMath.haversineDistanceKm(referenceLat, referenceLng, destLat, destLng).let { (it * 10).roundToInt() / 10.0 }
                    
                    // Without osm_id the loop index is used, so the id then depends on the
                    // feature's position in the response.
                    val id = "photon_${props.optLong("osm_id", i.toLong())}"
                    
                    // Two different places sharing a name collapse into the first one found.
                    val isDuplicate = results.any { it.title.equals(title, ignoreCase = true) }
                    if (!isDuplicate) {
                        // categoryTag turns underscores into spaces and upper-cases the first
                        // character, so "bus_stop" becomes "Bus stop".
                        results.add(
                            PlaceSearchResult(
                                id = id,
                                title = title,
                                fullAddress = fullAddr,
                                cityArea = if (subLoc.isNotBlank()) "$city · $subLoc" else city,
                                latitude = destLat,
                                longitude = destLng,
                                distanceKm = distKm,
                                isFavourite = favouriteIds.contains(id),
                                categoryTag = osmType.replace("_", " ").replaceFirstChar { it.uppercase() }
                            )
                        )
                    }
                }
            }
        }
    } catch (_: Exception) {
        // Ignored; the other sources still run
    }

    // 2) Nominatim search, merged with the Photon results
    try {
        // countrycodes=in filters on the server side, and addressdetails=1 asks for the address
        // object read below.
        val nominatimUrl = HeyBuddyBackendConfig.nominatimBaseUrl + "/search?format=jsonv2&q=" +
                URLEncoder.encode(q, "UTF-8") +
                "&countrycodes=in&limit=6&addressdetails=1"
        val conn = (URL(nominatimUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 2500
            readTimeout = 2500
            setRequestProperty("User-Agent", "ExampleCustomerAndroid/1.0.0 (customer.app.example)")
            setRequestProperty("Accept-Language", "en-IN,en;q=0.9")
        }
        if (conn.responseCode in 200..299) {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // jsonv2 returns a top-level array, unlike Photon's object with a features array.
            val array = JSONArray(body)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Coordinates arrive as strings, and an entry whose value does not parse is
                // skipped.
                val lat = obj.optString("lat").toDoubleOrNull() ?: continue
                val lon = obj.optString("lon").toDoubleOrNull() ?: continue
                val displayName = obj.optString("display_name", "")
                // A blank name falls back to the first segment of display_name, so "Cubbon Park,
                // Bengaluru, Karnataka" gives "Cubbon Park".
                val nameLabel = obj.optString("name").ifBlank {
                    displayName.substringBefore(",")
                }
                val address = obj.optJSONObject("address")
                // The city is taken from city, then town, then state_district, and "India" is used
                // only when the address object itself is missing.
                val city = address?.optString("city")?.ifBlank {
                    address.optString("town")
                }?.ifBlank {
                    address.optString("state_district")
                } ?: "India"
                val subLocality = address?.optString("suburb")?.ifBlank {
                    address.optString("neighbourhood")
                } ?: ""
                
                val distKm = GeoMath.haversineDistanceKm(referenceLat, referenceLng, lat, lon).let { (it * 10).roundToInt() / 10.0 }
                val id = "osm_${obj.optLong("place_id", i.toLong())}"
                
                // The check also covers Photon titles, so a Photon entry wins over a Nominatim
                // entry with the same name.
                val isDuplicate = results.any { it.title.equals(nameLabel, ignoreCase = true) }
                if (!isDuplicate) {
                    val parts = displayName.split(",").map { it.trim() }
                    // Keeps the first four trimmed comma-separated segments of display_name.
                    val shortAddr = parts.take(4).joinToString(", ")
                    results.add(
                        PlaceSearchResult(
                            id = id,
                            title = nameLabel,
                            fullAddress = shortAddr,
                            cityArea = if (subLocality.isNotBlank()) "$city · $subLocality" else city,
                            latitude = lat,
                            longitude = lon,
                            distanceKm = distKm,
                            isFavourite = favouriteIds.contains(id),
                            categoryTag = obj.optString("type", "Public Venue").replace("_", " ").replaceFirstChar { it.uppercase() }
                        )
                    )
                }
            }
        }
    } catch (_: Exception) {
        // Ignored; the results found so far are kept
    }
    
    // 3) Android Native Geocoder fallback
    if (results.size < 3 && Geocoder.isPresent()) {
        // getFromLocationName blocks while it looks up at most four addresses, which is why the
        // search runs on the IO dispatcher.
        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocationName(q, 4)
            addresses?.forEachIndexed { index, addr ->
                if (addr.hasLatitude() && addr.hasLongitude()) {
                    val lat = addr.latitude
                    val lng = addr.longitude
                    // The title falls back from featureName to subLocality and then to the raw
                    // query.
                    val featureName = addr.featureName ?: addr.subLocality ?: q
                    val addrLine = addr.getAddressLine(0) ?: "${featureName}, ${addr.locality ?: "India"}"
                    val distKm = GeoMath.haversineDistanceKm(referenceLat, referenceLng, lat, lng).let { (it * 10).roundToInt() / 10.0 }
                    // Builds the id from the index and the lower-cased feature name, so index 0
                    // with "Brigade Road" gives "geo_0_brigade_road". Unlike the web sources,
                    // these entries get neither the bounds check nor the duplicate check.
                    val id = "geo_${index}_${featureName.lowercase().replace(" ", "_")}"
                    
                    results.add(
                        PlaceSearchResult(
                            id = id,
                            title = featureName,
                            fullAddress = addrLine,
                            cityArea = "${addr.locality ?: "India"} · ${addr.subLocality ?: featureName}",
                            latitude = lat,
                            longitude = lng,
                            distanceKm = distKm,
                            isFavourite = favouriteIds.contains(id)
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Ignored; the results found so far are kept
        }
    }

    // sortedBy is stable, so results with equal distances keep their source order of Photon, then
    // Nominatim, then Geocoder.
    results.sortedBy { it.distanceKm }
}
