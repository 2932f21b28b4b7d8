// Stand-in support (not the app): small helpers shared by the local stand-in servers of stubs/standin:
// a loopback JDK HTTP server on a free port, query parsing, JSON replies, the data files, distances.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal fun loopbackServer(): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin-http").apply { isDaemon = true } }
    }

internal fun HttpServer.baseUrl(): String = "http://127.0.0.1:${address.port}"

internal fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate { pair ->
        val key = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
        key to URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
    }

internal fun HttpExchange.body(): String = requestBody.bufferedReader().use { it.readText() }

internal fun HttpExchange.reply(status: Int, json: String) {
    val bytes = json.toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
}

/** Rows of a tab-separated data file on the class path (stubs/standin/data); '#' lines are comments. */
internal fun readTsv(name: String): List<List<String>> {
    val stream = StandInServers::class.java.getResourceAsStream("/standin/data/$name")
        ?: error("stand-in data file $name is not on the class path")
    return stream.bufferedReader().use { r ->
        r.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("\t") }
    }
}

internal fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}
