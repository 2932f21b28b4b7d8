/*
 * Predicate true only for a FirebaseFirestoreException; null and every other value give false.
 */
package com.example.data.repository

import com.google.firebase.firestore.FirebaseFirestoreException

object FirestoreExceptionFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is FirebaseFirestoreException
    }
}
