// Stand-in (not the app, not the real backend): a local HTTP server on 127.0.0.1 in place of the HeyBuddy
// backend that HeyBuddyCloudBridge calls ({apiBase}/health, /customer/book, /admin/bookings/status) and of
// the online partners list (GET /gradio_api/api/v1/partners/online, read from stubs/standin/data/partners.tsv).
// It keeps the bookings and statuses it is sent and answers health from that state.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BackendStandInServer {
    private var server: HttpServer? = null
    private val startedAtMs = System.currentTimeMillis()

    /** Bookings as posted to /customer/book, by id; statuses as posted to /admin/bookings/status, by booking id. */
    val bookings = ConcurrentHashMap<String, JSONObject>()
    val statuses = ConcurrentHashMap<String, String>()

    val apiBaseUrl: String get() = "${server!!.baseUrl()}$API_PATH"
    val partnersUrl: String get() = "${server!!.baseUrl()}$PARTNERS_PATH"

    fun start(): BackendStandInServer {
        val s = loopbackServer()
        s.createContext(API_PATH) { ex -> handle(ex) }
        s.createContext(PARTNERS_PATH) { ex ->
            if (ex.requestMethod != "GET") return@createContext ex.reply(405, error("GET only"))
            ex.reply(200, JSONArray(readTsv("partners.tsv").map { partner(it) }).toString())
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val route = ex.requestMethod + " " + ex.requestURI.path.removePrefix(API_PATH)
        try {
            when (route) {
                "GET /health" -> ex.reply(
                    200, JSONObject().put("status", "ok").put("bookings", bookings.size)
                        .put("status_updates", statuses.size).put("uptime_ms", System.currentTimeMillis() - startedAtMs).toString()
                )
                "POST /customer/book" -> {
                    val booking = JSONObject(ex.body())
                    val id = booking.optString("id").ifBlank { return ex.reply(422, error("id is required")) }
                    val key = ex.requestHeaders.getFirst("X-Idempotency-Key") ?: booking.optString("idempotency_key")
                    // A repeated idempotency key for a booking already kept is answered without storing it again.
                    val repeat = bookings[id]?.optString("idempotency_key") == key && key.isNotBlank()
                    if (!repeat) bookings[id] = booking
                    ex.reply(if (repeat) 200 else 201, JSONObject().put("ok", true).put("id", id).put("duplicate", repeat).toString())
                }
                "POST /admin/bookings/status" -> {
                    val update = JSONObject(ex.body())
                    val id = update.optString("booking_id")
                    val status = update.optString("status")
                    if (id.isBlank() || status.isBlank()) return ex.reply(422, error("booking_id and status are required"))
                    statuses[id] = status
                    ex.reply(200, JSONObject().put("ok", true).put("booking_id", id).put("status", status).put("known_booking", bookings.containsKey(id)).toString())
                }
                else -> ex.reply(404, error("no route $route"))
            }
        } catch (e: Exception) {
            ex.reply(400, error(e.message ?: e.toString()))
        }
    }

    private fun partner(row: List<String>) = JSONObject()
        .put("id", row[0]).put("name", row[1]).put("latitude", row[2].toDouble()).put("longitude", row[3].toDouble())
        .put("rating", row[4].toDouble()).put("completed_trips", row[5].toInt()).put("hourly_rate", row[6].toLong())
        .put("aadhaar_verified", row[7].toBoolean())

    private fun error(message: String) = JSONObject().put("error", message).toString()

    companion object {
        const val API_PATH = "/api/v1"
        const val PARTNERS_PATH = "/gradio_api/api/v1/partners/online"
    }
}
