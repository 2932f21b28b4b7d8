/*
 * Sends three independent HTTP calls to the backend whose base URL comes from
 * HeyBuddyBackendConfig.apiBaseUrl: a GET health check, a POST that creates a booking, and a POST
 * that updates a booking's status. Each suspend function switches to Dispatchers.IO and opens its
 * own HttpURLConnection. Each disconnects in a finally block and wraps all work in runCatching, so
 * IO errors and rejected status codes come back as a failed Result instead of being thrown. The
 * functions share only TAG and the configured base URL, so they can be called in any order.
 */
package com.example.data.remote

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * HeyBuddyCloudBridge — Lightweight HTTP Bridge to the HeyBuddy Backend
 * ================================================================================
 * Bridges the Android Customer App to the backend service configured in
 * [HeyBuddyBackendConfig].
 */
object HeyBuddyCloudBridge {
    /**
     * Log tag used for the success messages in all three calls.
     */
    private const val TAG = "HeyBuddyCloudBridge"
    /**
     * Ping the backend health endpoint
     */
    suspend fun checkCloudHealth(): Result<String> = withContext(Dispatchers.IO) {
        // Any exception here, including the IllegalStateException for a non-200 code or a timeout,
        // becomes Result.failure.
        runCatching {
            val url = URL("${HeyBuddyBackendConfig.apiBaseUrl}/health")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are in milliseconds, so this call waits at most 4 seconds to connect
            // and 4 seconds per read, one second less than the POST calls.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "HeyBuddy-Customer-Android/1.0")

            try {
                val code = connection.responseCode
                // Only exactly 200 counts as healthy; a 204 or any other 2xx fails here, while the
                // POST calls accept the whole 200..299 range.
                if (code == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().readText()
                    Log.i(TAG, "Cloud Backend Healthy: $response")
                    response
                } else {
                    throw IllegalStateException("Cloud responded with HTTP $code")
                }
            } finally {
                // Runs after both the return and the throw paths, so the connection is released
                // either way.
                connection.disconnect()
            }
        }
    }

    /**
     * Push a customer booking to the backend using POST /customer/book
     */
    suspend fun syncBookingToCloud(
        bookingId: String,
        customerId: String,
        customerName: String,
        serviceName: String,
        pickupAddress: String,
        pickupLat: Double,
        pickupLng: Double,
        fareAmount: Long,
        durationHours: Long = 1L,
        otp: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The explicit Unit type argument keeps the block's last expression, Log.i, which returns
        // an Int, from turning the result into Result<Int>.
        runCatching<Unit> {
            val url = URL("${HeyBuddyBackendConfig.apiBaseUrl}/customer/book")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Must be set before connection.outputStream is requested so the request can carry a
            // JSON body.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "HeyBuddy-Customer-Android/1.2.0")
            // The same key goes in this header and in the body's idempotency_key field, so a retry
            // for bookingId "B42" sends "book_B42" both times.
            connection.setRequestProperty("X-Idempotency-Key", "book_$bookingId")

            try {
                val json = JSONObject().apply {
                    put("id", bookingId)
                    put("customer_id", customerId)
                    put("customer_name", customerName)
                    put("service_name", serviceName)
                    put("pickup_address", pickupAddress)
                    put("pickup_lat", pickupLat)
                    put("pickup_lng", pickupLng)
                    put("fare_amount", fareAmount)
                    // Clamps the duration into 1..8 hours: 0 is sent as 1, 12 as 8, and 3 stays 3.
                    put("duration_hours", durationHours.coerceIn(1L, 8L))
                    put("otp", otp)
                    put("idempotency_key", "book_$bookingId")
                }.toString()

                // use closes the writer, which flushes the JSON before responseCode is read; with
                // no charset given, the platform default encoding is used.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(json)
                }

                // Reading responseCode sends the request and waits for the status line; the
                // response body is never read.
                val status = connection.responseCode
                // Any 2xx status succeeds, so 201 passes while 409 becomes a failure.
                if (status !in 200..299) throw IllegalStateException("Cloud responded with HTTP $status")
                Log.i(TAG, "Booking synced to cloud backend: HTTP $status")
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Sync booking status updates to the backend
     */
    suspend fun syncBookingStatusToCloud(
        bookingId: String,
        status: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            // Follows the same request flow as the booking call, but the body has only booking_id
            // and status and no idempotency key is sent.
            val url = URL("${HeyBuddyBackendConfig.apiBaseUrl}/admin/bookings/status")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "HeyBuddy-Customer-Android/1.0")

            try {
                val json = JSONObject().apply {
                    put("booking_id", bookingId)
                    put("status", status)
                }.toString()

                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(json)
                }
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException("Cloud responded with HTTP $code")
                Log.i(TAG, "Booking status $status synced to cloud: HTTP $code")
            } finally {
                connection.disconnect()
            }
        }
    }
}
