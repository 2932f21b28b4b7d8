package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import com.example.ui.components.BuddyAvatarBadge
import com.example.ui.components.StatusPillBadge
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCrimson
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddyWarmIvory

@Composable
fun OngoingServiceScreen(
    activeBooking: Booking?,
    elapsedSeconds: Long,
    onFinishServiceClick: () -> Unit,
    onMaskedCallSimulate: () -> Unit,
    onSosSafetyClick: () -> Unit,
    onAddAddedCharges: () -> Unit,
    onStartAndroidBackgroundMonitor: () -> Unit,
    onClearMessages: () -> Unit,
) {
    val buddyName = activeBooking?.displayBuddyName ?: ""
    Column(
        Modifier.fillMaxSize().background(buddyWarmIvory).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.ongoing_service_title), style = MaterialTheme.typography.titleLarge, color = buddyCharcoal)
        BuddyAvatarBadge(name = buddyName, color = 0xFFF59E0BL)
        Text("$buddyName · ${activeBooking?.serviceTitle ?: ""}", color = buddySlate)
        StatusPillBadge(activeBooking?.status ?: "")
        Text(
            "%02d:%02d:%02d".format(elapsedSeconds / 3600, elapsedSeconds / 60 % 60, elapsedSeconds % 60),
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.ExtraBold,
            color = buddyCharcoal,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onMaskedCallSimulate) { Text("Call buddy") }
            OutlinedButton(onClick = onAddAddedCharges) { Text("Extra charges") }
            Button(onClick = onSosSafetyClick, colors = ButtonDefaults.buttonColors(containerColor = buddyCrimson)) { Text("SOS") }
        }
        TextButton(onClick = onStartAndroidBackgroundMonitor) { Text(stringResource(R.string.share_live_location)) }
        TextButton(onClick = onClearMessages) { Text("Clear messages") }
        Button(onClick = onFinishServiceClick, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text(stringResource(R.string.end_service)) }
    }
}
