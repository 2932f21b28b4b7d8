package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.buddyAmberDeep
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.viewmodel.BookingDraftState

/** Instant booking: now or a later slot, pickup (typed or from the map picker), venue, fare, confirm. */
@Composable
fun RapidoInstantBookingBottomSheet(
    draftState: BookingDraftState,
    currentPickupAddress: String,
    locationResolved: Boolean,
    baseRatePerHour: Long,
    isProcessing: Boolean,
    onDismiss: () -> Unit,
    onUpdateDate: (String) -> Unit,
    onUpdateTime: (Boolean, String?) -> Unit,
    onUpdatePickup: (String) -> Unit,
    onUpdateVenue: (String) -> Unit,
    onConfirm: () -> Unit,
    onOpenMapPicker: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = buddySurfaceWhite) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.ondemand_help), color = buddyCharcoal, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold))
            Text(draftState.selectedService.title, color = buddySlate, style = MaterialTheme.typography.bodyMedium)
            // A null slot leaves the label to the model ("Right Now", or its default later slot).
            ChoiceChipRow(listOf("Now", "Later"), if (draftState.isScheduledLater) "Later" else "Now") { onUpdateTime(it == "Now", null) }
            if (draftState.isScheduledLater) {
                ChoiceChipRow(bookingDays, draftState.scheduledDate, onUpdateDate)
                ChoiceChipRow(bookingTimeSlots.drop(1), draftState.scheduledTime) { onUpdateTime(false, it) }
            }
            OutlinedTextField(
                value = currentPickupAddress,
                onValueChange = onUpdatePickup,
                label = { Text("Pickup") },
                supportingText = { Text(if (locationResolved) "Live GPS location" else "Locating you…") },
                trailingIcon = { IconButton(onClick = onOpenMapPicker) { Icon(Icons.Filled.Map, contentDescription = "Pick on map") } },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = draftState.dropVenueAddress,
                onValueChange = onUpdateVenue,
                label = { Text("Public venue") },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "₹$baseRatePerHour/hr × ${draftState.durationHours} h + ₹${draftState.platformFee} fee = ₹${baseRatePerHour * draftState.durationHours + draftState.platformFee}",
                color = buddyAmberDeep,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            )
            ConfirmBookingButton(isProcessing, enabled = currentPickupAddress.isNotBlank(), onClick = onConfirm)
        }
    }
}
