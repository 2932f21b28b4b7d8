package com.example.data.remote

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * The kind of Firestore operation that failed, as named in error reports.
 */
enum class OperationType { CREATE, UPDATE, LIST, GET, WRITE }

/**
 * Reports a failed Firestore operation with its path. It only reports: callers rethrow the error.
 */
fun handleFirestoreError(error: Exception, operationType: OperationType, path: String?) {
    val code = (error as? FirebaseFirestoreException)?.code?.name ?: error.javaClass.simpleName
    Log.e("FirestoreError", "Firestore $operationType failed at ${path ?: "?"} ($code): ${error.message}", error)
}
