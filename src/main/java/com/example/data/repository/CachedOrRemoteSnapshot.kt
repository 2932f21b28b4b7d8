/*
 * Reads the document through the default get, which Firestore answers from server or cache, and
 * turns any failure into null.
 */
package com.example.data.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

private suspend fun DocumentReference.cachedOrRemoteSnapshot(): DocumentSnapshot? =
    runCatching { get().await() }.getOrNull()
