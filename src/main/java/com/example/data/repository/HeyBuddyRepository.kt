package com.example.data.repository

import android.content.Context
import com.example.R
import com.example.data.model.Booking
import com.example.data.model.UserProfile
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Firestore-backed repository for user profiles and bookings.
 */
class HeyBuddyRepository(
    private val db: FirebaseFirestore,
) {
    /**
     * Volatile because the flag is written from whichever coroutine hits a timeout or UNAVAILABLE
     * and read by later writes; only the emulator branch ever sets it back to false.
     */
    @Volatile
    private var isOfflineCacheOnly = false
    private val dnsChecked = AtomicBoolean(false)

    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id)),
    )

    private fun getAuth(): FirebaseAuth = Firebase.auth

    /** True when the Firestore host points at a local emulator. */
    private fun isLocalEmulatorHost(): Boolean {
        val host = db.firestoreSettings.host
        return host.contains("127.0.0.1") || host.contains("localhost") || host.contains("10.0.2.2")
    }

    private fun requireUserId(): String = getAuth().currentUser?.uid
        ?: error("User must be signed in with Google before accessing Firestore.")

    /**
     * If the device cannot resolve the Firestore cloud endpoint, switch the local client
     * to cache-only mode. The check runs only once.
     */
    private suspend fun ensureNetworkOrOfflineCacheMode() {
        // Local emulator hosts always stay online.
        if (isLocalEmulatorHost()) {
            isOfflineCacheOnly = false
            return
        }
        // Only the first caller to flip the flag runs the lookup; concurrent and later callers
        // skip it, so a failed lookup is never retried and cache-only mode stays on for this
        // instance.
        if (!dnsChecked.compareAndSet(false, true)) return
        val canResolveCloudHost = withContext(Dispatchers.IO) {
            runCatching { InetAddress.getByName("firestore.googleapis.com") }.isSuccess
        }
        if (canResolveCloudHost) return

        isOfflineCacheOnly = true
        runCatching {
            // The flag is already set before this, so writes stop waiting even if disabling the
            // network times out after 400 ms or throws; both outcomes are swallowed.
            withTimeoutOrNull(400) { db.disableNetwork().await() }
        }
    }

    /**
     * Write helper.
     *
     * Writes are queued locally, so in cache-only mode this returns at once. A write that
     * does not complete within 1.2 seconds, or fails as UNAVAILABLE, switches the client
     * to cache-only mode and stays queued.
     */
    private suspend fun awaitFirestoreWrite(task: Task<Void>) {
        try {
            // In cache-only mode the task is not awaited at all, so a failure reported by it never
            // reaches the caller.
            if (isOfflineCacheOnly && !isLocalEmulatorHost()) {
                return
            }
            // Null here means the 1.2 s timeout fired; a completed write yields true.
            val completed = withTimeoutOrNull(1_200) {
                task.await()
                true
            }
            if (completed == null && !isLocalEmulatorHost()) {
                isOfflineCacheOnly = true
                runCatching { db.disableNetwork() }
                return // The write stays in the local queue
            }
        } catch (error: CancellationException) {
            // Rethrown before the Firestore handler so cancelling the caller is never treated as a
            // write outcome.
            throw error
        } catch (error: FirebaseFirestoreException) {
            // Keep the write in persistence and unblock the caller when the backend is unavailable.
            if (error.code == FirebaseFirestoreException.Code.UNAVAILABLE && !isLocalEmulatorHost()) {
                isOfflineCacheOnly = true
                runCatching { db.disableNetwork() }
                return
            }
            throw error
        }
    }

    /**
     * The default argument is evaluated when the method is called, so a signed-out caller gets an
     * IllegalStateException before any flow is collected.
     */
    fun observeUserProfile(userId: String = requireUserId()): Flow<UserProfile?> = flow {
        ensureNetworkOrOfflineCacheMode()
        val scope = "users/$userId"
        emitAll(
            db.collection("users")
                .document(userId)
                .snapshots()
                .map { snapshot -> snapshot.toObject(UserProfile::class.java) }
                .catch { error ->
                    if (error is FirebaseFirestoreException && error.isPermissionDenied()) {
                        logFirestoreLoadSkipped(scope, "permission-denied for $userId")
                        // After this null the flow completes; no later snapshots are delivered.
                        emit(null)
                    } else {
                        throw error
                    }
                },
        )
    }

    fun observeBookings(userId: String = requireUserId()): Flow<List<Booking>> = flow {
        ensureNetworkOrOfflineCacheMode()
        val scope = "users/$userId/bookings"
        emitAll(
            db.collection("users")
                .document(userId)
                .collection("bookings")
                .whereEqualTo("userId", userId)
                .snapshots()
                .map { snapshot -> snapshot.toObjects(Booking::class.java) }
                .catch { error ->
                    if (error is FirebaseFirestoreException && error.isPermissionDenied()) {
                        logFirestoreLoadSkipped(scope, "permission-denied for $userId")
                        emit(emptyList())
                    } else {
                        throw error
                    }
                },
        )
    }

    fun observeDispatchBooking(bookingId: String): Flow<Booking?> = flow {
        val scope = "bookings/$bookingId"
        // Never exits on its own: signed out, it emits null every DISPATCH_POLL_DELAY_MS; on
        // permission-denied it waits and resubscribes.
        while (true) {
            val userId = getAuth().currentUser?.uid
            if (userId == null) {
                emit(null)
                delay(DISPATCH_POLL_DELAY_MS)
                continue
            }

        try {
                db.collection("bookings")
                    .document(bookingId)
                    .snapshots()
                    .map { snapshot -> snapshot.toObject(Booking::class.java) }
                    .collect { emit(it) }
            } catch (error: FirebaseFirestoreException) {
                when {
                    // Any other Firestore error ends the flow.
                    error.isPermissionDenied() -> {
                        logFirestoreLoadSkipped(scope, "permission-denied (awaiting auth or rules)")
                        emit(null)
                        delay(DISPATCH_POLL_DELAY_MS)
                    }
                    else -> throw error
                }
            }
        }
    }

}
