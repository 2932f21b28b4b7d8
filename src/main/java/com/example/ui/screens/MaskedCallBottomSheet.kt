package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.BuddyAvatarBadge
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCrimson
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite

@Composable
fun MaskedCallBottomSheet(
    buddyName: String,
    buddyPhone: String,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = buddySurfaceWhite) {
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            BuddyAvatarBadge(name = buddyName, color = 0xFFF59E0BL)
            Text("Calling $buddyName", style = MaterialTheme.typography.titleLarge, color = buddyCharcoal)
            // Only the last digits are shown: both numbers stay hidden behind the masked line.
            Text(
                if (buddyPhone.isBlank()) "Masked line · number hidden" else "Masked line · ••••${buddyPhone.takeLast(3)}",
                color = buddySlate,
            )
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = buddyCrimson),
            ) { Text("End call") }
        }
    }
}
