package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.BuddyTopBar
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCream
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddyWarmIvory

@Composable
fun CustomerWalletScreen(
    balance: Long,
    onBackClick: () -> Unit,
    onAddMoneyClick: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(buddyWarmIvory)) {
        BuddyTopBar(title = "HeyBuddy Wallet", onBackClick = onBackClick)
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = buddyCream),
            border = BorderStroke(1.dp, buddyAmber.copy(alpha = 0.35f)),
        ) {
            Column(Modifier.padding(20.dp)) {
                Text("Available balance", color = buddySlate)
                Text("₹$balance", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold, color = buddyCharcoal)
                Button(onClick = onAddMoneyClick, modifier = Modifier.padding(top = 12.dp)) { Text("Add money") }
            }
        }
    }
}
