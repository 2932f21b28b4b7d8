package com.example.data.repository

import android.content.Context
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

class HeyBuddyRepository(
    private val db: FirebaseFirestore,
) {

    /**
     * Resets the user's data to zero: wipes bookings, inbox messages, chat threads and incidents,
     * deletes the user's dispatch bookings, rewrites a minimal profile document with a zero wallet
     * (name and email preserved when possible) and clears the locally saved preferences.
     */
    suspend fun resetUserAccountDataToZero(context: Context?, resetOnboarding: Boolean): Result<Unit> {
        return runCatching {
            ensureNetworkOrOfflineCacheMode()
            val userId = requireUserId()
            val rootRef = db.collection("users").document(userId)

            // Data/Profile Reset
            wipeSubcollection(rootRef, "bookings", true)
            wipeSubcollection(rootRef, "messages")
            wipeSubcollection(rootRef, "chats")
            wipeSubcollection(rootRef, "incidents")
            wipeSubcollection(rootRef, "safety_incidents")
            // Best effort: delete the user's dispatch bookings, giving up on the lookup after a short timeout.
            runCatching {
                // A null result after the 1200 ms timeout skips the deletes. Any failure here is
                // swallowed, so the reset still goes on.
                val incoming = withTimeoutOrNull(1200L) {
                    db.collection("dispatch_bookings")
                        .whereEqualTo("customerUserId", userId)
                        .get()
                        .await()
                }
                // Each delete is wrapped on its own, so one failed delete does not stop the rest.
                incoming?.documents?.forEach { doc ->
                    runCatching { awaitFirestoreWrite(doc.reference.delete()) }
                }
            }

            val currentName = auth.currentUser?.displayName?.trim().orEmpty()
                .takeIf { it.isNotBlank() }
                ?: "HeyBuddy Member"
            val currentEmail = auth.currentUser?.email?.trim().orEmpty()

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
            // Leaves out the email field entirely when there is no usable email, instead of
            // storing an empty string.
            if (currentEmail.isNotBlank()) {
                zeroProfile["email"] = currentEmail.take(150)
            }

            // set() without merge replaces the whole document, so any field not in zeroProfile is
            // dropped and createdAt restarts.
            awaitFirestoreWrite(rootRef.set(zeroProfile))

            if (context != null) {
                // Failures while clearing preferences are swallowed. By this point the profile has
                // already been rewritten.
                runCatching {
                    context.getSharedPreferences("heybuddy_saved_locations_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply()
                    val customerPrefs = context.getSharedPreferences("heybuddy_customer_prefs", Context.MODE_PRIVATE)
                    if (resetOnboarding) {
                        customerPrefs.edit().clear().apply()
                    } else {
                        // Read before clearing. The editor applies clear() before the put, so the
                        // flag survives.
                        val seen = customerPrefs.getBoolean("has_seen_customer_onboarding", false)
                        customerPrefs.edit().clear().putBoolean("has_seen_customer_onboarding", seen).apply()
                    }
                }
            }
        }
    }
}
