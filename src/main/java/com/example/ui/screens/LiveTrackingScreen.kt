package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.Booking
import com.example.location.CustomerGpsFix
import com.example.location.GeoLatLng
import com.example.location.RoadRouteResult
import com.example.ui.components.BuddyAvatarBadge
import com.example.ui.components.BuddyTopBar
import com.example.ui.components.RealInteractiveMapView
import com.example.ui.components.RouteAndFareSkeletonBar
import com.example.ui.components.StatusPillBadge
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCrimson
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.buddyWarmIvory

@Composable
fun LiveTrackingScreen(
    activeBooking: Booking?,
    locationFix: CustomerGpsFix,
    liveRoute: RoadRouteResult?,
    remainingDistKm: Float,
    durationMin: String,
    onDashboardClick: () -> Unit,
    onRefreshLocationClick: () -> Unit,
    onOpenCustomerChat: (String) -> Unit,
    onMaskedCallSimulate: () -> Unit,
    onSosSafetyClick: () -> Unit,
    onSimulateStatusStep: () -> Unit,
    onStartAndroidBackgroundMonitor: () -> Unit,
    onClearMessages: () -> Unit,
    onCancelServiceClick: (() -> Unit)?,
) {
    val booking = activeBooking ?: Booking()
    Column(Modifier.fillMaxSize().background(buddyWarmIvory).verticalScroll(rememberScrollState())) {
        BuddyTopBar(title = stringResource(R.string.live_tracking_title), onBackClick = onDashboardClick)
        // The map follows the customer's fix, with the buddy, the meeting point and the road route on it.
        RealInteractiveMapView(
            lat = locationFix.latitude,
            lng = locationFix.longitude,
            pinAddressText = booking.displayPickupAddress,
            canChangeLocation = false,
            routePolyline = liveRoute?.polylinePoints ?: emptyList(),
            buddyMarker = if (booking.displayBuddyLat == 0.0) null else GeoLatLng(booking.displayBuddyLat, booking.displayBuddyLng),
            dropMarker = if (booking.pickupLat == 0.0) null else GeoLatLng(booking.pickupLat, booking.pickupLng),
            isLive = locationFix.isLiveHardwareFix,
            onRecenterClick = onRefreshLocationClick,
            modifier = Modifier.fillMaxWidth().height(280.dp),
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (liveRoute == null) RouteAndFareSkeletonBar(Modifier.fillMaxWidth())
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
                border = BorderStroke(1.dp, buddyBorder),
            ) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    BuddyAvatarBadge(name = booking.displayBuddyName, color = 0xFFF59E0BL, avatarSize = 48.dp)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(booking.displayBuddyName, style = MaterialTheme.typography.titleMedium, color = buddyCharcoal)
                        Text("%.1f km away · %s min".format(remainingDistKm, durationMin), color = buddySlate)
                        liveRoute?.let { Text("${it.routingEngineLabel} · ${it.roadSummary}", color = buddySlate, style = MaterialTheme.typography.bodySmall) }
                    }
                    StatusPillBadge(booking.status)
                }
                if (booking.displayOtp.isNotBlank()) {
                    Text("Start code: ${booking.displayOtp}", Modifier.padding(start = 16.dp, bottom = 16.dp), fontWeight = FontWeight.ExtraBold, color = buddyCharcoal)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onOpenCustomerChat(booking.buddyId) }) { Text("Chat") }
                OutlinedButton(onClick = onMaskedCallSimulate) { Text("Call") }
                OutlinedButton(onClick = onRefreshLocationClick) { Text("Refresh") }
                Button(onClick = onSosSafetyClick, colors = ButtonDefaults.buttonColors(containerColor = buddyCrimson)) { Text("SOS") }
            }
            Button(onClick = onSimulateStatusStep, modifier = Modifier.fillMaxWidth()) { Text("Next status step") }
            OutlinedButton(onClick = onStartAndroidBackgroundMonitor, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.share_live_location)) }
            Row {
                TextButton(onClick = onClearMessages) { Text("Clear messages") }
                onCancelServiceClick?.let { TextButton(onClick = it) { Text("Cancel service", color = buddyCrimson) } }
            }
        }
    }
}
