/*
 * Suspends until the task completes; a failed task throws, so only true returns.
 */
package com.example.data.repository

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

private suspend fun Task<Void>.awaitTaskCompleted(): Boolean {
    await()
    return true
}
