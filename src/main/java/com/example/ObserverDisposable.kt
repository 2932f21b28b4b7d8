/*
 * Pairs a lifecycle owner with an observer so that disposing this effect result removes that
 * observer from the owner's lifecycle.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
