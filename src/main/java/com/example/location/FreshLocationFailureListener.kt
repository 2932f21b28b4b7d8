/*
 * Resumes the waiting location continuation with null when the task fails, ignoring the exception,
 * only while still active.
 */
package com.example.location

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class FreshLocationFailureListener(
    private val cont: CancellableContinuation<Location?>,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        if (cont.isActive) cont.resume(null)
    }
}
