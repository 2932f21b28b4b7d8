/*
 * Bridges fused location updates into the manager's location stream. Each update's last location
 * is handed to emitLocation with the producer scope and a fixed source tag, and updates without a
 * location are ignored.
 */
package com.example.location

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.channels.ProducerScope

class FusedLocationCallback internal constructor(
    private val manager: CustomerLocationManager,
    private val scope: ProducerScope<CustomerGpsFix>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // A result can carry no last location, in which case nothing is emitted for that update.
        val location = result.lastLocation ?: return
        manager.emitLocation(scope, location, "FUSED_HIGH_ACCURACY")
    }
}
