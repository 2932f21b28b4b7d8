// Stand-in for Firestore's references and queries (Firebase is served by no registry here): paths into the
// in-memory store of FirebaseFirestore (stubs/), with the reads, writes, equality filters and live
// listeners the app calls, and the Kotlin `snapshots()` flows over those listeners.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    internal val filters: List<Pair<String, Any?>> = emptyList()
) {
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to DocumentMapper.normalize(value, null)))

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    fun get(source: Source): Task<QuerySnapshot> = firestore.readQuery(this, source)

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watchQuery(this, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    val id: String get() = collectionPath.substringAfterLast('/')
    val path: String get() = collectionPath

    fun document(): DocumentReference = document(FirebaseFirestore.autoId())

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/${documentPath.trim('/')}")
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/${collectionPath.trim('/')}")

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    fun get(source: Source): Task<DocumentSnapshot> = firestore.readDocument(this, source)

    fun set(data: Map<String, Any?>): Task<Void> = firestore.write(this, data)

    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(this, data, isUpdate = true)

    fun delete(): Task<Void> = firestore.write(this, null)

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watchDocument(this, listener)

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path
    override fun hashCode() = path.hashCode()
}

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = listenerFlow(::addSnapshotListener)

fun Query.snapshots(): Flow<QuerySnapshot> = listenerFlow(::addSnapshotListener)

// Each value the listener hears is sent on; an error ends the flow with that error.
private fun <T : Any> listenerFlow(register: (EventListener<T>) -> ListenerRegistration): Flow<T> = callbackFlow {
    val registration = register(EventListener { value, error ->
        if (error != null) close(error) else if (value != null) trySend(value)
    })
    awaitClose { registration.remove() }
}.buffer(Channel.UNLIMITED)
