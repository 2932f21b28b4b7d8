package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.Booking
import com.example.data.model.UserProfile
import com.example.ui.components.BuddyTopBar
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyDarkInk
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.buddyWarmIvory

@Composable
fun PaymentScreen(
    activeBooking: Booking?,
    profile: UserProfile?,
    selectedPaymentMethod: String,
    isProcessing: Boolean,
    onBackClick: () -> Unit,
    onPaymentMethodSelected: (String) -> Unit,
    onPay: () -> Unit,
) {
    val total = activeBooking?.totalAmount ?: 0L
    Column(Modifier.fillMaxSize().background(buddyWarmIvory)) {
        BuddyTopBar(title = stringResource(R.string.payment_title), onBackClick = onBackClick)
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
            border = BorderStroke(1.dp, buddyBorder),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(activeBooking?.serviceTitle ?: "", style = MaterialTheme.typography.titleMedium, color = buddyCharcoal)
                Text("with ${activeBooking?.displayBuddyName ?: ""}", color = buddySlate)
                Text("Base fare ₹${activeBooking?.baseFare ?: 0} · Platform fee ₹${activeBooking?.platformFee ?: 0}", color = buddySlate)
                Text("Total ₹$total", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold, color = buddyCharcoal)
            }
        }
        // The wallet row shows the balance it would be paid from.
        listOf("UPI" to "UPI app", "WALLET" to "HeyBuddy Wallet (₹${profile?.walletBalance ?: 0L})").forEach { (method, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(selectedPaymentMethod == method, onClick = { onPaymentMethodSelected(method) }).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selectedPaymentMethod == method, onClick = null)
                Text(label, Modifier.padding(start = 8.dp), color = buddyCharcoal)
            }
        }
        Button(onClick = onPay, enabled = !isProcessing, modifier = Modifier.fillMaxWidth().padding(16.dp).height(56.dp)) {
            if (isProcessing) CircularProgressIndicator(Modifier.size(22.dp), color = buddyDarkInk) else Text("Pay ₹$total")
        }
    }
}
