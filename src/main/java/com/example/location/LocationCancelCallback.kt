/*
 * On task cancellation, resumes the pending location continuation with null, skipping the resume
 * once it is no longer active.
 */
package com.example.location

import android.location.Location
import com.google.android.gms.tasks.OnCanceledListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class LocationCancelCallback(
    private val cont: CancellableContinuation<Location?>,
) : OnCanceledListener {
    override fun onCanceled() {
        if (cont.isActive) cont.resume(null)
    }
}
