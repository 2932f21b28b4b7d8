// Stand-in for Firestore's snapshots (Firebase is served by no registry here): one read of a document or of
// a query's matching documents from the in-memory store of FirebaseFirestore (stubs/), with the typed field
// getters and the mapping into the app's data classes (DocumentMapper).
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val data: Map<String, Any?>?
) {
    /** Server timestamps are set when the write is applied, so every behaviour reads the same value. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun <T> toObject(valueType: Class<T>): T? = data?.let { DocumentMapper.toObject(it, valueType, id) }

    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? = toObject(valueType)

    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null, is T -> value as T?
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.simpleName}")
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }

    fun <T> toObjects(clazz: Class<T>, serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior): List<T> =
        toObjects(clazz)
}
