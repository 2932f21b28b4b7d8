package com.example.data.repository

import android.util.Log
import com.example.data.model.BuddyProfile
import com.example.data.model.ChatMessage
import com.example.data.model.SafetyIncident
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class HeyBuddyRepository(
    private val db: FirebaseFirestore
) {

    companion object {
        private const val USERS = "users"
        private const val BUDDY_DIRECTORY = "buddy_directory"
        private const val TAG = "HeyBuddyRepository"
    }

    fun observeOnlineBuddiesDirectory(): Flow<List<BuddyProfile>> {
        return flow {
            ensureNetworkOrOfflineCacheMode()
            val snapshots = db.collection(BUDDY_DIRECTORY)
                .whereEqualTo("isOnline", true)
                .snapshots()

            // A document that fails to map still yields a default BuddyProfile, so no entry is
            // dropped.
            emitAll(
                snapshots.map { path ->
                    path.documents.map { snapshot ->
                        snapshot.toObject(BuddyProfile::class.java)?.copy(id = snapshot.id) ?: BuddyProfile()
                    }
                }.catch { cause ->
                    Log.e(TAG, "Error listening directory: ${cause.message}", cause)
                    // catch ends the flow, so after this empty list the listener is not
                    // reattached.
                    emit(emptyList())
                }
            )
        }
    }

    /**
     * The default userId is computed when this function is called, not when the flow is collected.
     */
    fun observeMessages(userId: String = requireUserId(), bookingId: String): Flow<List<ChatMessage>> {
        return flow {
            ensureNetworkOrOfflineCacheMode()
            // This is used only in the error log. Inside map, the lambda parameter of the same
            // name shadows it.
            val path = "$USERS/$userId/messages"

            val snapshots = db.collection(USERS).document(userId).collection("messages")
                .whereEqualTo("userId", userId)
                .snapshots()

            // Messages sort ascending by createdAt, then timestamp, so those with createdAt 0 come
            // first.
            emitAll(
                snapshots.map { path ->
                    path.documents.map { snapshot ->
                        val obj = snapshot.toObject(ChatMessage::class.java) ?: ChatMessage()
                        // createdAt wins over timestamp. A value of zero or below counts as
                        // missing, so the fallback id uses 0 when both are missing.
                        val timestamp: Long? = when {
                            obj.createdAt > 0L -> obj.createdAt
                            obj.timestamp > 0L -> obj.timestamp
                            else -> null
                        }
                        // The built id is used only when the document id is blank. For example,
                        // booking "b1", createdAt 0, timestamp 1700 and sender "s1" give
                        // "b1-1700-s1-" plus the text hash.
                        obj.copy(
                            id = snapshot.id.ifBlank {
                                "$bookingId-${timestamp ?: 0L}-${obj.senderId}-${obj.text.hashCode()}"
                            }
                        )
                    }.sortedWith(
                        compareBy<ChatMessage> { it.createdAt }
                            .thenBy { it.timestamp }
                    )
                }.catch { cause ->
                    Log.e(TAG, "Error listening to path $path: ${cause.message}", cause)
                    emit(emptyList())
                }
            )
        }
    }

    fun observeIncidents(userId: String = requireUserId()): Flow<List<SafetyIncident>> {
        return flow {
            ensureNetworkOrOfflineCacheMode()
            val path = "$USERS/$userId/incidents"
            val snapshots = db.collection(USERS).document(userId).collection("incidents")
                .whereEqualTo("userId", userId)
                .snapshots()

            // Incidents that fail to map are dropped.
            emitAll(
                snapshots.map { path ->
                    path.documents.mapNotNull { snapshot ->
                        snapshot.toObject(SafetyIncident::class.java)?.copy(incidentId = snapshot.id)
                    }
                }.catch { cause ->
                    Log.e(TAG, "Error listening to path $path: ${cause.message}", cause)
                    emit(emptyList())
                }
            )
        }
    }

}
