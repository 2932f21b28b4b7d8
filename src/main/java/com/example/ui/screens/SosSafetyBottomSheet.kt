package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCrimson
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite

@Composable
fun SosSafetyBottomSheet(
    buddyName: String,
    onDismiss: () -> Unit,
    onSubmitAlert: (String, String, Boolean) -> Unit,
) {
    var notes by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = buddySurfaceWhite) {
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Text("Safety help", style = MaterialTheme.typography.titleLarge, color = buddyCrimson)
            Text("Session with $buddyName", color = buddySlate)
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                placeholder = { Text("What happened? (optional)", color = buddySlate) },
            )
            // The emergency halts the session and opens the 112 dialer; the report only logs it.
            Button(
                onClick = { onSubmitAlert("SOS_EMERGENCY", notes, true) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = buddyCrimson),
            ) { Text("SOS · call 112 and halt session") }
            OutlinedButton(onClick = { onSubmitAlert("SAFETY_CONCERN", notes, false) }, modifier = Modifier.fillMaxWidth()) {
                Text("Report a concern", color = buddyCharcoal)
            }
        }
    }
}
