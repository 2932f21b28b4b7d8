package com.example.location

import com.google.android.gms.tasks.CancellationTokenSource

/** Cancels the pending location request when the waiting coroutine is cancelled. */
internal class FreshLocationCancelAction(
    private val cts: CancellationTokenSource,
) : (Throwable?) -> Unit {
    /**
     * The cancellation cause is ignored; any invocation cancels the token source.
     */
    override fun invoke(throwable: Throwable?) {
        cts.cancel()
    }
}
