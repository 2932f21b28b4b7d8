/*
 * Resumes the waiting continuation with the delivered location, which may be null, only while that
 * continuation is still active.
 */
package com.example.location

import android.location.Location
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class FreshLocationSuccessListener(
    private val cont: CancellableContinuation<Location?>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        if (cont.isActive) cont.resume(location)
    }
}
