/*
 * Reads and writes a user's Firestore data: profile, bookings, chat messages and safety incidents,
 * plus a shared dispatch_bookings copy of each booking and a buddy directory query. Most public
 * methods first call ensureNetworkOrOfflineCacheMode. Outside an emulator, its first call resolves
 * the cloud host once, and if that fails it disables the network. From then on the shared
 * isOfflineCacheOnly flag makes awaitFirestoreWrite return without waiting, and reads go to the
 * local cache. Observers return cold flows that replace permission-denied errors, or for some any
 * listener error, with null or empty values. Suspend methods wrap their work in Result. A booking
 * change goes to the user's document first and only then, best effort, to the dispatch copy and
 * HeyBuddyCloudBridge.
 */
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
import android.util.Log
import com.example.data.model.BuddyProfile
import com.example.data.model.ChatMessage
import com.example.data.model.SafetyIncident
import com.example.data.remote.HeyBuddyCloudBridge
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Source

/**
 * Firestore-backed repository for user profiles and bookings.
 */
class HeyBuddyRepository(
    private val db: FirebaseFirestore,
) {
    /**
     * Volatile because suspend calls that may resume on different threads set it, and every later
     * call reads it. In this class, only the emulator branch of ensureNetworkOrOfflineCacheMode
     * sets it back to false.
     */
    @Volatile
    private var isOfflineCacheOnly = false
    /**
     * Guards the one-time DNS probe. compareAndSet lets exactly one caller run it for the
     * repository's lifetime, and it stays set even when the probe finds the host reachable.
     */
    private val dnsChecked = AtomicBoolean(false)

    /**
     * Opens the Firestore database whose id comes from a string resource. Using applicationContext
     * keeps the lookup from holding an Activity.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id)),
    )

    /**
     * Read on every call rather than cached, so a sign-in or sign-out is seen by the next call.
     */
    private fun getAuth(): FirebaseAuth = Firebase.auth

    /**
     * A getter, not a stored field, so each access goes through getAuth.
     */
    internal val auth: FirebaseAuth get() = getAuth()

    /** True when the Firestore host points at a local emulator. */
    private fun isLocalEmulatorHost(): Boolean {
        val host = db.firestoreSettings.host
        return host.contains("127.0.0.1") || host.contains("localhost") || host.contains("10.0.2.2")
    }

    /**
     * error() throws IllegalStateException when no user is signed in. Inside runCatching or try,
     * that becomes a failed Result.
     */
    private fun requireUserId(): String = getAuth().currentUser?.uid
        ?: error("User must be signed in with Google before accessing Firestore.")

    /**
     * If the device cannot resolve the Firestore cloud endpoint, switch the local client
     * to cache-only mode. The check runs only once.
     */
    private suspend fun ensureNetworkOrOfflineCacheMode() {
        // Local emulator hosts always stay online.
        if (isLocalEmulatorHost()) {
            // Cleared on each call, so an emulator session never stays in cache-only mode, and the
            // DNS probe is skipped entirely.
            isOfflineCacheOnly = false
            return
        }
        // Only the first caller outside the emulator probes. Callers that arrive while it is still
        // resolving return at once without its result, and later calls never probe again.
        if (!dnsChecked.compareAndSet(false, true)) return
        // InetAddress.getByName blocks, so it runs on the IO dispatcher. Any exception, such as
        // UnknownHostException, counts as unreachable.
        val canResolveCloudHost = withContext(Dispatchers.IO) {
            runCatching { InetAddress.getByName("firestore.googleapis.com") }.isSuccess
        }
        if (canResolveCloudHost) return

        // Set before disabling the network, so writes issued in the meantime already skip their
        // wait.
        isOfflineCacheOnly = true
        runCatching {
            // disableNetwork is awaited for at most 400 ms. A timeout gives null and any failure
            // is swallowed, so the flag alone decides later behaviour even if the client stays
            // online.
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
            // In cache-only mode the task is not awaited at all. Firestore has already applied it
            // to the local cache and queued it, so the caller continues at once.
            if (isOfflineCacheOnly && !isLocalEmulatorHost()) {
                return
            }
            // The timeout cancels only this wait, not the Firestore task. Example: a write still
            // pending after 1,200 ms gives null here, while one that finishes in 300 ms gives
            // true.
            val completed = withTimeoutOrNull(1_200) {
                task.await()
                true
            }
            // On the emulator a timed-out write also returns normally, but without switching
            // modes.
            if (completed == null && !isLocalEmulatorHost()) {
                isOfflineCacheOnly = true
                // Unlike the probe path, disableNetwork is started here but not awaited.
                runCatching { db.disableNetwork() }
                return // The write stays in the local queue
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not treated as a write failure. Exceptions
            // other than FirebaseFirestoreException pass out unchanged.
            throw error
        } catch (error: FirebaseFirestoreException) {
            // Keep the write in persistence and unblock the caller when the backend is unavailable.
            if (error.code == FirebaseFirestoreException.Code.UNAVAILABLE && !isLocalEmulatorHost()) {
                // Same switch as the timeout path: the caller sees success while the write waits
                // in the local queue.
                isOfflineCacheOnly = true
                runCatching { db.disableNetwork() }
                return
            }
            // Other codes, such as PERMISSION_DENIED, reach the caller.
            throw error
        }
    }

    /**
     * The default userId is evaluated when this method is called, so with no signed-in user it
     * throws there, before any flow is returned. The flow is cold: each collection runs the
     * network check again and opens a new snapshot listener. It emits null while the document does
     * not exist.
     */
    fun observeUserProfile(userId: String = requireUserId()): Flow<UserProfile?> = flow {
        ensureNetworkOrOfflineCacheMode()
        // Used only in the log line.
        val scope = "users/$userId"
        emitAll(
            db.collection("users")
                .document(userId)
                .snapshots()
                .map { snapshot -> snapshot.toObject(UserProfile::class.java) }
                .catch { error ->
                    if (error is FirebaseFirestoreException && error.isPermissionDenied()) {
                        logFirestoreLoadSkipped(scope, "permission-denied for $userId")
                        // After this single null the flow completes, because catch ends the
                        // upstream listener. A collector has to collect again to listen again.
                        emit(null)
                    } else {
                        // Any other error ends the flow with that exception at the collector.
                        throw error
                    }
                },
        )
    }

    /**
     * Same call-time default and cold-flow behaviour as observeUserProfile. The filter keeps only
     * bookings whose stored userId equals the path's user, a field createBooking writes into every
     * booking.
     */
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
                        // Permission denied yields one empty list, then the flow completes.
                        emit(emptyList())
                    } else {
                        throw error
                    }
                },
        )
    }

    /**
     * Unlike the other observers, this one skips the network check and never completes on its own.
     * It loops, retrying every DISPATCH_POLL_DELAY_MS while signed out or while reads are denied.
     */
    fun observeDispatchBooking(bookingId: String): Flow<Booking?> = flow {
        val scope = "dispatch_bookings/$bookingId"
        while (true) {
            // Checked on every pass, so the listener starts only after sign-in. The uid itself is
            // not used in the query.
            val userId = getAuth().currentUser?.uid
            if (userId == null) {
                // Example with the 3,000 ms delay: passes run at about 0, 3, 6 and 9 s, so a user
                // who signs in at 7 s sees the listener start on the fourth pass.
                emit(null)
                delay(DISPATCH_POLL_DELAY_MS)
                continue
            }

        try {
                // collect suspends for as long as the listener runs, and emits null whenever the
                // document does not exist.
                db.collection("dispatch_bookings")
                    .document(bookingId)
                    .snapshots()
                    .map { snapshot -> snapshot.toObject(Booking::class.java) }
                    .collect { emit(it) }
            } catch (error: FirebaseFirestoreException) {
                when {
                    // A denied read emits null, waits the delay, and the next pass opens a fresh
                    // listener.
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

    /**
     * Only PERMISSION_DENIED matches. Codes such as UNAVAILABLE or NOT_FOUND do not.
     */
    private fun FirebaseFirestoreException.isPermissionDenied(): Boolean =
        code == FirebaseFirestoreException.Code.PERMISSION_DENIED

    private fun logFirestoreLoadSkipped(scope: String, reason: String) {
        // Logged at warning level because these cases are mapped to null or empty values instead
        // of failing.
        Log.w(TAG, "Skipped $scope: $reason")
    }

    companion object {
        /**
         * USERS is used by the messages and incidents paths. Other methods spell the same
         * collection name inline.
         */
        private const val USERS = "users"
        private const val BUDDY_DIRECTORY = "buddy_directory"
        private const val TAG = "HeyBuddyRepository"
        /**
         * Wait between passes of observeDispatchBooking, in milliseconds.
         */
        private const val DISPATCH_POLL_DELAY_MS = 3_000L
    }

    /**
     * Listens only to directory documents whose isOnline field is true, so a buddy who goes
     * offline drops out of the next emitted list.
     */
    fun observeOnlineBuddiesDirectory(): Flow<List<BuddyProfile>> {
        return flow {
            ensureNetworkOrOfflineCacheMode()
            val snapshots = db.collection(BUDDY_DIRECTORY)
                .whereEqualTo("isOnline", true)
                .snapshots()

            // OnlineBuddiesFlow maps each directory document field by field.
            emitAll(
                OnlineBuddiesFlow(snapshots).catch { cause ->
                    Log.e(TAG, "Error listening directory: ${cause.message}", cause)
                    // Any error, not only permission denied, is logged and replaced by one empty
                    // list, after which the flow completes.
                    emit(emptyList())
                }
            )
        }
    }

    /**
     * userId defaults to the signed-in user, evaluated at call time. The query returns all of the
     * user's messages; the per-booking selection happens in ChatMessagesFlow, not in Firestore.
     */
    fun observeMessages(userId: String = requireUserId(), bookingId: String): Flow<List<ChatMessage>> {
        return flow {
            ensureNetworkOrOfflineCacheMode()
            // This is used only in the error log.
            val path = "$USERS/$userId/messages"

            val snapshots = db.collection(USERS).document(userId).collection("messages")
                .whereEqualTo("userId", userId)
                .snapshots()

            // ChatMessagesFlow keeps this booking's messages, oldest first.
            emitAll(
                ChatMessagesFlow(snapshots, bookingId).catch { cause ->
                    Log.e(TAG, "Error listening to path $path: ${cause.message}", cause)
                    // An error yields one empty list and completes the flow.
                    emit(emptyList())
                }
            )
        }
    }

    /**
     * Same default-argument, filter and error pattern as observeMessages, with the mapping done
     * inline.
     */
    fun observeIncidents(userId: String = requireUserId()): Flow<List<SafetyIncident>> {
        return flow {
            ensureNetworkOrOfflineCacheMode()
            val path = "$USERS/$userId/incidents"
            val snapshots = db.collection(USERS).document(userId).collection("incidents")
                .whereEqualTo("userId", userId)
                .snapshots()

            // Each incident takes its id from the document id, replacing any id stored in the
            // document. mapNotNull drops documents that map to null.
            emitAll(
                snapshots.map { querySnapshot ->
                    querySnapshot.documents.mapNotNull { snapshot ->
                        snapshot.toObject(SafetyIncident::class.java)?.copy(id = snapshot.id)
                    }
                }.catch { cause ->
                    Log.e(TAG, "Error listening to path $path: ${cause.message}", cause)
                    // Errors become one empty list and end the flow.
                    emit(emptyList())
                }
            )
        }
    }

    // Loads the signed-in user's profile, creating a default one when none exists yet.
    suspend fun ensureUserProfile(
        initialDisplayName: String,
        initialEmail: String,
        initialCity: String
    ): Result<UserProfile> = runCatching {
        // Runs before requireUserId, so the probe can happen even when the call then fails for
        // lack of a user.
        ensureNetworkOrOfflineCacheMode()
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId)
        try {
            // Falls back to the local cache when the remote read is skipped, times out or fails.
            val snapshot = if (!isOfflineCacheOnly || isLocalEmulatorHost()) {
                // Only the server read is bounded, by 900 ms. A timeout gives null and falls
                // through to the cache read, while an exception from this read goes to the catch
                // below and fails the Result.
                withTimeoutOrNull(900L) { docRef.get().await() }
            } else {
                // In cache-only mode the server read is skipped, and a cache miss or cache error
                // also gives null.
                null
            } ?: runCatching { docRef.get(Source.CACHE).await() }.getOrNull()
            // A null snapshot is treated like a missing document, so a default profile is then
            // written.
            if (snapshot != null && snapshot.exists()) {
                // Server timestamps not yet confirmed are read as local estimates rather than
                // null. If mapping gives null, a profile built from the initial values is returned
                // without any write.
                snapshot.toObject(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    ?: UserProfile(userId = userId, id = userId, displayName = initialDisplayName, email = initialEmail, city = initialCity)
            } else {
                // Example: "  " becomes "HeyBuddy Member", and a 130-character name keeps its
                // first 100 characters.
                val safeDisplayName = initialDisplayName.trim().ifBlank { "HeyBuddy Member" }.take(100)
                // set replaces the whole document. createdAt and updatedAt are server-timestamp
                // sentinels that Firestore fills in on commit.
                val profileData = mutableMapOf<String, Any>(
                    "userId" to userId,
                    "displayName" to safeDisplayName,
                    "city" to initialCity.take(120),
                    "walletBalance" to 0L,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // A blank email leaves the field out instead of storing an empty string.
                if (initialEmail.isNotBlank()) {
                    profileData["email"] = initialEmail.take(150)
                }
                // May return before the server confirms the write; see awaitFirestoreWrite.
                awaitFirestoreWrite(docRef.set(profileData))
                
                // Built locally rather than read back, so it carries no timestamps.
                UserProfile(
                    userId = userId,
                    id = userId,
                    displayName = safeDisplayName,
                    email = initialEmail,
                    city = initialCity,
                    walletBalance = 0L
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown before the error handler runs. Other exceptions go to
            // handleFirestoreError with the document path and are rethrown, which runCatching
            // turns into a failed Result.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            throw e
        }
    }



    // Writes the given profile fields to the user's document. A blank city is skipped,
    // texts are truncated and the wallet balance is clamped before the update.
    suspend fun updateProfilePreferences(
        city: String? = null,
        emergencyName: String? = null,
        emergencyPhone: String? = null,
        walletBalance: Long? = null
    ): Result<Unit> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId)
        // updatedAt is always written, so even a call with every argument null touches the
        // document.
        val updates = mutableMapOf<String, Any>("updatedAt" to FieldValue.serverTimestamp())
        // A null or blank city leaves the stored city alone, but an empty emergency name or phone
        // is written and replaces the stored value.
        if (!city.isNullOrBlank()) updates["city"] = city.take(120)
        if (emergencyName != null) updates["emergencyContactName"] = emergencyName.take(100)
        if (emergencyPhone != null) updates["emergencyContactPhone"] = emergencyPhone.take(30)
        // Example: 2,500,000 is stored as 1,000,000, and -40 as 0.
        if (walletBalance != null) updates["walletBalance"] = walletBalance.coerceIn(0L, 1_000_000L)
        try {
            // update, unlike set, fails when the document does not exist, so it needs the profile
            // that ensureUserProfile creates.
            awaitFirestoreWrite(docRef.update(updates))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docRef.path)
            throw e
        }
    }


    /**
     * Writes a new booking under the user and copies the same payload into dispatch_bookings under
     * the same generated id, which it returns.
     */
    suspend fun createBooking(
        serviceId: String,
        serviceName: String,
        buddyId: String,
        buddyName: String,
        buddyRating: Double,
        hourlyRate: Long,
        scheduledDate: String,
        scheduledTime: String,
        durationHours: Long,
        pickupAddress: String,
        isPublicVenue: Boolean,
        notes: String,
        otp: String,
        pickupLat: Double,
        pickupLng: Double,
        comfortPreference: String
    ): Result<String> {
        return runCatching {
            ensureNetworkOrOfflineCacheMode()
            val uid = requireUserId()
            val bookingsRef: CollectionReference = db.collection("users").document(uid).collection("bookings")
            // document() generates the id on the client, so it is known before any write, even
            // offline. The dispatch copy and later updates reuse it.
            val docRef: DocumentReference = bookingsRef.document()
            // Example: 0 hours becomes 1, and 20 becomes 12.
            val clampedDurations = durationHours.coerceIn(1, 12)
            // Example: a rate of 300 for 3 hours gives a base of 900, a payout of 720 and a gross
            // total of 920.
            val baseFareInr = hourlyRate * clampedDurations
            val commissionInr = 20L // ₹20 platform fee
            // Integer division rounds down: a base of 903 pays 722, from 72,240 / 100.
            val payoutInr = (baseFareInr * 80L) / 100L // 80% buddy payout
            val grossTotalInr = baseFareInr + commissionInr

            // A missing or blank display name falls back to "Customer".
            val customerDisplayName = getAuth().currentUser?.displayName?.takeIf { it.isNotBlank() } ?: "Customer"

            // Booking payload
            val payload = mutableMapOf<String, Any>(
                "userId" to uid,
                "customerUserId" to uid,
                "customerName" to customerDisplayName,
                "customerPhoneMasked" to "",
                "customerRating" to 0.0,
                "serviceId" to serviceId.take(64),
                "serviceName" to serviceName.take(100),
                "serviceTitle" to serviceName.take(100),
                "bookingMode" to if (serviceId == "listening") "EMOTIONAL_COMPANION" else "HYPERLOCAL_ASSISTANCE",
                "buddyId" to buddyId.take(64),
                "buddyName" to buddyName.take(100),
                "buddyRating" to buddyRating.coerceIn(0.0, 5.0),
                "buddyHourlyRate" to hourlyRate.coerceIn(50, 10000),
                "hourlyRateInr" to hourlyRate.coerceIn(50, 10000),
                "scheduledDate" to scheduledDate.take(60),
                "scheduledTime" to scheduledTime.take(40),
                "durationHours" to clampedDurations,
                "pickupAddress" to pickupAddress.take(250),
                "pickupVenue" to pickupAddress.take(250),
                "pickupLat" to pickupLat,
                "pickupLng" to pickupLng,
                "pickupLatitude" to pickupLat,
                "pickupLongitude" to pickupLng,
                "partnerLatitude" to 0.0,
                "partnerLongitude" to 0.0,
                "isPublicVenue" to isPublicVenue,
                "comfortPreference" to comfortPreference.take(32),
                "status" to "CONFIRMED", // New bookings start as confirmed
                "verificationOtp" to otp.take(4).padStart(4, '4'),
                "startOtp" to otp.take(4).padStart(4, '4'),
                "baseFare" to baseFareInr,
                "platformFee" to commissionInr,
                "platformCommissionInr" to commissionInr,
                "totalAmount" to grossTotalInr,
                "grossAmountInr" to grossTotalInr,
                "buddyPayoutAmount" to payoutInr,
                "buddyPayoutInr" to payoutInr,
                "elapsedSeconds" to 0L,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Blank notes are left out; other notes are trimmed and cut to 500 characters.
            if (notes.isNotBlank()) {
                payload["notes"] = notes.trim().take(500)
            }

            try {
                // This write runs first, and a failure here stops before the dispatch copy and the
                // cloud sync.
                awaitFirestoreWrite(docRef.set(payload))

                // Mirror the booking into the shared dispatch collection; failures are ignored
                val globalBookingRef = db.collection("dispatch_bookings").document(docRef.id)
                // Wrapped in runCatching, so a failure here still returns the id.
                runCatching { awaitFirestoreWrite(globalBookingRef.set(payload)) }

                // Also sync the booking to the cloud; failures are ignored
                runCatching {
                    // Called with the raw inputs and its own duration clamp of 1 to 8 hours. Any
                    // exception it throws is swallowed.
                    HeyBuddyCloudBridge.syncBookingToCloud(
                        bookingId = docRef.id,
                        customerId = uid,
                        customerName = getAuth().currentUser?.displayName ?: "Customer",
                        serviceName = serviceName,
                        pickupAddress = pickupAddress,
                        pickupLat = pickupLat,
                        pickupLng = pickupLng,
                        fareAmount = grossTotalInr,
                        durationHours = durationHours.coerceIn(1, 8),
                        otp = otp
                    )
                }
                docRef.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Reported with the user's booking path, since only that write can rethrow.
                handleFirestoreError(e, OperationType.CREATE, docRef.path)
                throw e
            }
        }
    }

    /**
     * Reads a booking under any given user, not only the signed-in one. Returns success(null) when
     * the document does not exist.
     */
    suspend fun getBookingById(targetUserId: String, bookingId: String): Result<Booking?> {
        return try {
            ensureNetworkOrOfflineCacheMode()
            val docRef = db.collection("users").document(targetUserId).collection("bookings").document(bookingId)
            val booking = try {
                // Read from the local cache only when offline-cache mode is on and we are not talking to the emulator.
                val snap = if (isOfflineCacheOnly && !isLocalEmulatorHost()) {
                    // A cache read fails when the document is not cached, and that failure becomes
                    // a failed Result.
                    docRef.get(Source.CACHE).await()
                } else {
                    // No timeout here, unlike the read in ensureUserProfile.
                    docRef.get().await()
                }
                snap.toObject(Booking::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.GET, docRef.path)
                throw e
            }
            Result.success(booking)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }


    // Writes the new status to the user's booking and the dispatch booking, then syncs it to the cloud.
    // Only the user's booking write must succeed; the dispatch write and the cloud sync are best effort.
    suspend fun updateBookingStatus(bookingId: String, newStatus: String, elapsedSeconds: Long? = null): Result<Unit> = try {
        ensureNetworkOrOfflineCacheMode()
        val updates = mutableMapOf<String, Any>("status" to newStatus, "updatedAt" to FieldValue.serverTimestamp())
        // Example: 100,000 becomes 86,400, one day, and -3 becomes 0. When the argument is null
        // the stored value is kept.
        if (elapsedSeconds != null) updates["elapsedSeconds"] = elapsedSeconds.coerceIn(0L, 86400L)
        // Throws if the user's booking update fails. The cloud sync is then skipped and the
        // failure returned.
        updateBookingDocuments(bookingId, updates)
        // Runs only after the user's document write returned, and its errors are ignored.
        runCatching { HeyBuddyCloudBridge.syncBookingStatusToCloud(bookingId, newStatus) }
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }

    // An extra hour for a running session: the new duration and fares go to both booking documents.
    suspend fun extendBooking(bookingId: String, durationHours: Long, baseFare: Long, totalAmount: Long): Result<Unit> = try {
        ensureNetworkOrOfflineCacheMode()
        // Values are written as given, with no clamping. totalAmount goes to both totalAmount and
        // grossAmountInr, and no cloud sync follows.
        updateBookingDocuments(bookingId, mapOf(
            "durationHours" to durationHours, "baseFare" to baseFare, "totalAmount" to totalAmount,
            "grossAmountInr" to totalAmount, "updatedAt" to FieldValue.serverTimestamp()
        ))
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }

    // Writes the fields to the user's booking (a failure is reported and rethrown), then, best effort,
    // to the dispatch copy.
    private suspend fun updateBookingDocuments(bookingId: String, updates: Map<String, Any>) {
        // Both references use the same bookingId, matching createBooking's single generated id for
        // both copies.
        val uid = requireUserId(); val userRef = db.collection("users").document(uid).collection("bookings").document(bookingId)
        try {
            // update fails if the booking does not exist, which stops before the dispatch copy.
            awaitFirestoreWrite(userRef.update(updates))
            val dispatchRef = db.collection("dispatch_bookings").document(bookingId)
            // Swallowed, so the call still succeeds when only this write fails.
            runCatching { awaitFirestoreWrite(dispatchRef.update(updates)) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { handleFirestoreError(e, OperationType.UPDATE, userRef.path); throw e }
    }

    // Payment completion flow: marks a booking as paid in Firestore and syncs the status
    // to the cloud bridge.

    /**
     * Marks a booking as paid and syncs its status to the cloud.
     */
    suspend fun completePayment(
        bookingId: String,
        paymentMethod: String,
        idempotencyKey: String
    ): Result<Unit> {
        // The outer try turns any throwable, including a missing user, into a failed Result.
        return try {
            ensureNetworkOrOfflineCacheMode()
            val userId = requireUserId()
            val bookingRef = db.collection("users").document(userId).collection("bookings").document(bookingId)
            // The same map goes to both copies. It stores the idempotency key cut to 128
            // characters and the method cut to 40.
            val payloadUpdate = mapOf(
                "status" to "PAID",
                "paymentMethod" to paymentMethod.take(40),
                "paymentIdempotencyKey" to idempotencyKey.take(128),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            try {
                // A failure here skips both the dispatch update and the cloud sync.
                awaitFirestoreWrite(bookingRef.update(payloadUpdate))

                val dispatchRef = db.collection("dispatch_bookings").document(bookingId)
                // The dispatch mirror and the cloud sync are best effort; their failures are ignored
                runCatching { awaitFirestoreWrite(dispatchRef.update(payloadUpdate)) }
                // Sent only after the user's booking update returned.
                runCatching { HeyBuddyCloudBridge.syncBookingStatusToCloud(bookingId, "PAID") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, bookingRef.path)
                throw e
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // buddyId is taken for the caller's call form; the review is stored on the booking, which
    // names its buddy already.
    suspend fun submitReview(
        bookingId: String,
        stars: Int,
        tags: List<String>,
        comment: String,
        buddyId: String = "",
    ): Result<Unit> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val uid = requireUserId()
        val userRef = db.collection("users").document(uid).collection("bookings").document(bookingId)

        // Example: ten tags keep the first six, each cut to 40 characters.
        val safeTags = tags.take(6).map { it.take(40) }
        // ratingStars is clamped before storing as a Long: 0 becomes 1, and 7 becomes 5.
        val reviewPayload = mutableMapOf<String, Any>(
            "status" to "REVIEWED",
            "ratingStars" to stars.coerceIn(1, 5).toLong(),
            "reviewTags" to safeTags,
            "updatedAt" to FieldValue.serverTimestamp()
        )

        // A blank comment is left out, so a comment stored earlier stays.
        if (comment.isNotBlank()) {
            reviewPayload["reviewComment"] = comment.trim().take(500)
        }

        try {
            // A failure here skips the dispatch update and the cloud sync.
            awaitFirestoreWrite(userRef.update(reviewPayload))
            // Best-effort mirror update; failures are ignored
            val dispatchRef = db.collection("dispatch_bookings").document(bookingId)
            runCatching { awaitFirestoreWrite(dispatchRef.update(reviewPayload)) }
            runCatching { HeyBuddyCloudBridge.syncBookingStatusToCloud(bookingId, "REVIEWED") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, userRef.path)
            throw e
        }
        Unit
    }

    /**
     * Send a chat message in a specific booking context.
     */
    suspend fun sendMessage(
        bookingId: String,
        senderName: String,
        isMine: Boolean,
        text: String
    ): Result<String> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val uid = requireUserId()
        // The id is generated on the client. The message lives under the user's messages and is
        // tagged with bookingId, so observeMessages can pick it out.
        val messageRef = db.collection("users").document(uid)
            .collection("messages").document()

        // A blank sender becomes "Customer" and blank text becomes "Hello!". isMine is stored as
        // isFromCustomer.
        val data = mapOf(
            "userId" to uid,
            "bookingId" to bookingId.take(128),
            "senderName" to senderName.trim().ifBlank { "Customer" }.take(100),
            "isFromCustomer" to isMine,
            "text" to text.trim().ifBlank { "Hello!" }.take(1000),
            "createdAt" to FieldValue.serverTimestamp()
        )

        try {
            awaitFirestoreWrite(messageRef.set(data))
            // Returned even when the write is only queued locally.
            messageRef.id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, messageRef.path)
            throw e
        }
    }

    /**
     * Report an escalated safety incident or emergency SOS alert.
     */
    suspend fun reportSafetyIncident(
        bookingId: String,
        buddyName: String,
        category: String,
        description: String,
        severity: String = "HIGH"
    ): Result<String> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val uid = requireUserId()
        // Stored under incidents, which observeIncidents listens to. Severity is checked
        // case-sensitively: "medium" is stored as HIGH. A blank description becomes the default
        // SOS text.
        val incidentRef = db.collection("users").document(uid)
            .collection("incidents").document()

        // Inputs are sanitized and truncated
        val data = mapOf(
            "userId" to uid,
            "bookingId" to bookingId.take(128),
            "buddyName" to buddyName.take(100),
            "category" to category.take(64),
            "description" to description.trim().ifBlank { "SOS emergency triggered by customer." }.take(1000),
            "severity" to if (severity in listOf("LOW", "MEDIUM", "HIGH", "CRITICAL")) severity else "HIGH",
            "status" to "OPEN",
            "createdAt" to FieldValue.serverTimestamp()
        )

        try {
            awaitFirestoreWrite(incidentRef.set(data))
            // The generated id is returned even when the write is only queued.
            incidentRef.id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, incidentRef.path)
            throw e
        }
    }


    /**
     * Resets the user's data to zero: wipes bookings, inbox messages, chat threads and incidents,
     * deletes the user's dispatch bookings, rewrites a minimal profile document with a zero wallet
     * (name and email preserved when possible) and clears the locally saved preferences.
     */
    suspend fun resetUserAccountDataToZero(context: Context?, resetOnboarding: Boolean): Result<Unit> {
        return runCatching {
            ensureNetworkOrOfflineCacheMode()
            // Only a missing user or a failed profile write fails the Result. Every read and
            // delete below is wrapped so that its failure is skipped.
            val userId = requireUserId()
            val rootRef = db.collection("users").document(userId)

            // Data/Profile Reset
            wipeSubcollection(rootRef, "bookings", true)
            // Only the bookings wipe above also deletes dispatch copies by id. These wipes touch
            // only the user's own subcollections, and one that cannot be read is skipped.
            wipeSubcollection(rootRef, "messages")
            wipeSubcollection(rootRef, "chats")
            wipeSubcollection(rootRef, "incidents")
            wipeSubcollection(rootRef, "safety_incidents")
            // Best effort: delete the user's dispatch bookings, giving up on the lookup after a short timeout.
            runCatching {
                // Matches by customerUserId rather than by id, so it also reaches dispatch
                // documents with no entry left in the user's bookings. A 1,200 ms timeout gives
                // null and skips this step.
                val dispatchBookings = withTimeoutOrNull(1200L) {
                    db.collection("dispatch_bookings")
                        .whereEqualTo("customerUserId", userId)
                        .get()
                        .await()
                }
                dispatchBookings?.documents?.forEach { doc ->
                    runCatching { awaitFirestoreWrite(doc.reference.delete()) }
                }
            }

            // Taken from the signed-in account, not from the old profile document.
            val currentName = auth.currentUser?.displayName?.trim().orEmpty()
                .takeIf { it.isNotBlank() }
                ?: "HeyBuddy Member"
            val currentEmail = auth.currentUser?.email?.trim().orEmpty()

            // set replaces the document, dropping every field not listed, and createdAt gets a new
            // server time.
            val zeroProfile = mutableMapOf<String, Any>(
                "userId" to userId,
                "displayName" to currentName.take(100),
                "city" to "Live Location",
                "emergencyContactName" to "",
                "emergencyContactPhone" to "",
                "walletBalance" to 0L,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            )
            if (currentEmail.isNotBlank()) {
                zeroProfile["email"] = currentEmail.take(150)
            }

            // The one write whose failure fails the reset.
            awaitFirestoreWrite(rootRef.set(zeroProfile))

            // With a null context, the saved preferences are left untouched.
            if (context != null) {
                runCatching {
                    // apply writes asynchronously. Any exception in this block is swallowed.
                    context.getSharedPreferences("heybuddy_saved_locations_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply()
                    val customerPrefs = context.getSharedPreferences("heybuddy_customer_prefs", Context.MODE_PRIVATE)
                    if (resetOnboarding) {
                        customerPrefs.edit().clear().apply()
                    } else {
                        // Read before clearing, so the onboarding flag can be written back.
                        val seen = customerPrefs.getBoolean("has_seen_customer_onboarding", false)
                        // Within one editor, clear() is applied before the put, regardless of call
                        // order, so the flag survives.
                        customerPrefs.edit().clear().putBoolean("has_seen_customer_onboarding", seen).apply()
                    }
                }
            }
        }
    }

    /** Wipe all documents in a subcollection. Optionally clean up `dispatch_bookings` by document ID. */
    private suspend fun wipeSubcollection(ref: DocumentReference, sub: String, deleteDispatchBookings: Boolean = false) {
        // Server read with a short timeout, falling back to the local cache; cache only when offline.
        val snap = if (!isOfflineCacheOnly || isLocalEmulatorHost()) {
            // With the network on, the server read gets 1,500 ms and its errors become null.
            // Either outcome falls back to a cache read, and cache-only mode reads the cache
            // directly. The whole subcollection is fetched in one query.
            withTimeoutOrNull(1_500) { runCatching { ref.collection(sub).get().await() }.getOrNull() }
                ?: runCatching { ref.collection(sub).get(Source.CACHE).await() }.getOrNull()
        } else runCatching { ref.collection(sub).get(Source.CACHE).await() }.getOrNull()
        // Deletes run one at a time. Each can wait up to 1.2 s, but the first timeout switches to
        // cache-only mode, so the remaining deletes return at once.
        snap?.documents?.forEach { doc ->
            runCatching { awaitFirestoreWrite(doc.reference.delete()) }
            // For bookings, the dispatch document with the same id is deleted too. In Firestore,
            // deleting a document that does not exist succeeds.
            if (deleteDispatchBookings) {
                runCatching { awaitFirestoreWrite(db.collection("dispatch_bookings").document(doc.id).delete()) }
            }
        }
    }
}
