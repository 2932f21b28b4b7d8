// Stand-in (not the app, not the real services): a local HTTP server on 127.0.0.1 answering in place of
// Nominatim (search, reverse), Photon (api search, reverse), OSRM (nearest, route) and ip-api.com, in the
// JSON shapes location/ reads, from the place and road files in stubs/standin/data (Bengaluru).
// Search matches the query words, reverse and nearest take the closest entry, a route is computed
// between the two points asked for, and the IP answer is the location of the setting standin.ip.location.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

class GeoStandInServer {
    internal class Place(
        val id: Long, val name: String, val type: String, val road: String, val suburb: String,
        val lat: Double, val lng: Double,
    ) {
        val words = "$name ${type.replace('_', ' ')} $road $suburb $CITY".lowercase().split(Regex("[^a-z0-9']+"))
        val displayName get() = "$name, $road, $suburb, $CITY, $DISTRICT, $STATE, India"
    }

    internal class Road(val name: String, val points: List<Pair<Double, Double>>)

    /** The point of a road closest to a position, with its distance in metres. */
    internal class Snap(val road: Road, val lat: Double, val lng: Double, val meters: Double)

    private val places = readTsv("places.tsv").map {
        Place(it[0].toLong(), it[1], it[2], it[3], it[4], it[5].toDouble(), it[6].toDouble())
    }
    private val roads = readTsv("roads.tsv").map { row ->
        Road(row[0], row[1].split(";").map { p -> p.substringBefore(",").toDouble() to p.substringAfter(",").toDouble() })
    }
    private var server: HttpServer? = null

    val baseUrl: String get() = server!!.baseUrl()

    fun start(): GeoStandInServer {
        val s = loopbackServer()
        s.createContext("/nominatim") { ex -> handle(ex) { nominatim(ex) } }
        s.createContext("/photon") { ex -> handle(ex) { photon(ex) } }
        s.createContext("/osrm") { ex -> handle(ex) { osrm(ex) } }
        s.createContext("/ip-api/json") { ex -> handle(ex) { ex.reply(200, ipApi().toString()) } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            ex.reply(400, JSONObject().put("error", e.message ?: e.toString()).toString())
        }
    }

    // ---- Nominatim ----

    private fun nominatim(ex: HttpExchange) {
        val q = ex.query()
        when (ex.requestURI.path.removePrefix("/nominatim")) {
            "/search" -> {
                // viewbox = minLon,maxLat,maxLon,minLat; bounded=1 keeps only the places inside it
                val box = q["viewbox"]?.split(",")?.map { it.toDouble() }
                val inBox = { p: Place ->
                    box == null || q["bounded"] != "1" ||
                        (p.lng in minOf(box[0], box[2])..maxOf(box[0], box[2]) && p.lat in minOf(box[1], box[3])..maxOf(box[1], box[3]))
                }
                val centre = box?.let { (it[1] + it[3]) / 2 to (it[0] + it[2]) / 2 }
                val hits = search(q["q"].orEmpty(), centre).filter(inBox).take(q["limit"]?.toIntOrNull() ?: 10)
                ex.reply(200, JSONArray(hits.map { nominatimPlace(it) }).toString())
            }
            "/reverse" -> {
                val p = closestPlace(q.getValue("lat").toDouble(), q.getValue("lon").toDouble())
                ex.reply(200, (p?.let { nominatimPlace(it) } ?: JSONObject().put("error", "Unable to geocode")).toString())
            }
            else -> ex.reply(404, JSONObject().put("error", "unknown endpoint").toString())
        }
    }

    private fun nominatimPlace(p: Place) = JSONObject()
        .put("place_id", p.id).put("osm_type", "node").put("osm_id", p.id)
        .put("lat", p.lat.toString()).put("lon", p.lng.toString())
        .put("type", p.type).put("name", p.name).put("display_name", p.displayName)
        .put(
            "address", JSONObject().put("road", p.road).put("suburb", p.suburb).put("city", CITY)
                .put("state_district", DISTRICT).put("state", STATE).put("country", "India").put("country_code", "in")
        )

    // ---- Photon ----

    private fun photon(ex: HttpExchange) {
        val q = ex.query()
        val hits = when (ex.requestURI.path.removePrefix("/photon")) {
            "/api", "/api/" -> {
                val ref = q["lat"]?.toDoubleOrNull()?.let { lat -> q["lon"]?.toDoubleOrNull()?.let { lat to it } }
                search(q["q"].orEmpty(), ref).take(q["limit"]?.toIntOrNull() ?: 10)
            }
            "/reverse" -> listOfNotNull(closestPlace(q.getValue("lat").toDouble(), q.getValue("lon").toDouble()))
            else -> return ex.reply(404, JSONObject().put("message", "unknown endpoint").toString())
        }
        val features = hits.map { p ->
            JSONObject().put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(p.lng).put(p.lat)))
                .put(
                    "properties", JSONObject().put("osm_id", p.id).put("osm_type", "N").put("osm_value", p.type)
                        .put("name", p.name).put("street", p.road).put("district", p.suburb).put("city", CITY)
                        .put("state", STATE).put("country", "India").put("countrycode", "IN")
                )
        }
        ex.reply(200, JSONObject().put("type", "FeatureCollection").put("features", JSONArray(features)).toString())
    }

    // ---- search and nearest, shared ----

    /** Places matching any query word (a word of the place starting with it), most words first, then nearest. */
    internal fun search(text: String, ref: Pair<Double, Double>?): List<Place> {
        val terms = text.lowercase().split(Regex("[^a-z0-9']+")).filter { it.isNotEmpty() }
        return places.map { p -> p to terms.count { t -> p.words.any { it.startsWith(t) } } }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Place, Int>> { it.second }
                .thenBy { ref?.let { r -> distanceMeters(r.first, r.second, it.first.lat, it.first.lng) } ?: 0.0 })
            .map { it.first }
    }

    internal fun closestPlace(lat: Double, lng: Double): Place? =
        places.minByOrNull { distanceMeters(lat, lng, it.lat, it.lng) }

    /** Projects the position onto every road segment (flat-earth metres, fine at city scale); the closest wins. */
    internal fun snapToRoad(lat: Double, lng: Double): Snap? = roads.flatMap { road ->
        road.points.zipWithNext().map { (a, b) ->
            val kx = 111_320.0 * kotlin.math.cos(Math.toRadians(lat))
            val ky = 110_540.0
            val ax = (a.second - lng) * kx; val ay = (a.first - lat) * ky
            val bx = (b.second - lng) * kx; val by = (b.first - lat) * ky
            val len2 = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)
            val t = if (len2 == 0.0) 0.0 else (-(ax * (bx - ax) + ay * (by - ay)) / len2).coerceIn(0.0, 1.0)
            val sLat = a.first + t * (b.first - a.first)
            val sLng = a.second + t * (b.second - a.second)
            Snap(road, sLat, sLng, distanceMeters(lat, lng, sLat, sLng))
        }
    }.minByOrNull { it.meters }

    // ---- OSRM ----

    private fun osrm(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/osrm")
        val service = path.split("/").getOrNull(1)
        val coords = path.substringAfterLast("/").split(";").map { c ->
            val (lng, lat) = c.split(",").map { it.toDouble() }
            lat to lng
        }
        val snaps = coords.map { (lat, lng) -> snapToRoad(lat, lng) ?: Snap(Road("", emptyList()), lat, lng, 0.0) }
        val waypoints = JSONArray(snaps.map { s ->
            JSONObject().put("hint", "").put("name", s.road.name).put("distance", round1(s.meters))
                .put("location", JSONArray().put(s.lng).put(s.lat))
        })
        when {
            service == "nearest" && coords.size == 1 ->
                ex.reply(200, JSONObject().put("code", "Ok").put("waypoints", waypoints).toString())
            service == "route" && coords.size >= 2 ->
                ex.reply(200, JSONObject().put("code", "Ok").put("routes", JSONArray().put(route(snaps))).put("waypoints", waypoints).toString())
            else -> ex.reply(400, JSONObject().put("code", "InvalidQuery").put("message", "unsupported request").toString())
        }
    }

    /** A line through the snapped points with a point about every 100 m; duration at 25 km/h city driving. */
    private fun route(snaps: List<Snap>): JSONObject {
        val points = mutableListOf(snaps.first().lat to snaps.first().lng)
        var meters = 0.0
        snaps.zipWithNext().forEach { (a, b) ->
            val leg = distanceMeters(a.lat, a.lng, b.lat, b.lng)
            val steps = ceil(leg / 100.0).toInt().coerceAtLeast(1)
            for (i in 1..steps) points += (a.lat + (b.lat - a.lat) * i / steps) to (a.lng + (b.lng - a.lng) * i / steps)
            meters += leg
        }
        val seconds = meters / (25_000.0 / 3600.0)
        val summary = snaps.map { it.road.name }.filter { it.isNotEmpty() }.distinct().joinToString(", ")
        val line = JSONArray(points.map { JSONArray().put(it.second).put(it.first) })
        val leg = JSONObject().put("steps", JSONArray()).put("summary", summary)
            .put("distance", round1(meters)).put("duration", round1(seconds)).put("weight", round1(seconds))
        return JSONObject().put("geometry", JSONObject().put("type", "LineString").put("coordinates", line))
            .put("legs", JSONArray().put(leg)).put("distance", round1(meters)).put("duration", round1(seconds))
            .put("weight_name", "duration").put("weight", round1(seconds))
    }

    // ---- ip-api.com ----

    private fun ipApi(): JSONObject {
        val setting = System.getProperty(IP_LOCATION_SETTING)?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
        val (lat, lng) = if (setting?.size == 2) setting[0] to setting[1] else DEFAULT_IP_LOCATION
        return JSONObject().put("status", "success").put("country", "India").put("countryCode", "IN")
            .put("regionName", STATE).put("city", CITY).put("lat", lat).put("lon", lng)
            .put("timezone", "Asia/Kolkata").put("query", "127.0.0.1")
    }

    private fun round1(v: Double) = Math.round(v * 10.0) / 10.0

    companion object {
        const val CITY = "Bengaluru"
        const val DISTRICT = "Bangalore Urban"
        const val STATE = "Karnataka"
        /** The setting the IP answer reads: "latitude,longitude"; without it, the city centre. */
        const val IP_LOCATION_SETTING = "standin.ip.location"
        val DEFAULT_IP_LOCATION = 12.9716 to 77.5946
    }
}
