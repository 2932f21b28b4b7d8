package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.Booking
import com.example.ui.components.BuddyTopBar
import com.example.ui.components.MyBookingsListSkeleton
import com.example.ui.components.StatusPillBadge
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCrimson
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.buddyWarmIvory

// Bookings that have not started yet can still be cancelled.
private val CANCELLABLE_STATES = setOf("CONFIRMED", "EN_ROUTE", "ARRIVED")

@Composable
fun MyBookingsScreen(
    bookings: List<Booking>,
    onBackClick: () -> Unit,
    onRebookClick: (Booking) -> Unit,
    onCancelClick: (Booking) -> Unit,
    onRateClick: (Booking) -> Unit,
    onMaskedCallClick: () -> Unit,
    isLoading: Boolean,
) {
    val inspectedInvoiceBooking = remember { mutableStateOf<Booking?>(null) }
    Column(Modifier.fillMaxSize().background(buddyWarmIvory)) {
        BuddyTopBar(title = stringResource(R.string.my_bookings_title), onBackClick = onBackClick)
        when {
            isLoading -> MyBookingsListSkeleton()
            bookings.isEmpty() -> Text("No bookings yet.", Modifier.padding(24.dp), color = buddySlate)
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val itemContent = MyBookingsItemContent(bookings, onRebookClick, onCancelClick, inspectedInvoiceBooking)
                items(bookings.size, MyBookingsKeyAt({ it.id }, bookings), MyBookingsContentTypeAt(MyBookingsNullContentType, bookings)) { itemContent(this, it) }
            }
        }
    }
    inspectedInvoiceBooking.value?.let { booking ->
        AlertDialog(
            onDismissRequest = { inspectedInvoiceBooking.value = null },
            title = { Text("Invoice · ${booking.serviceTitle.ifBlank { booking.serviceName }}") },
            text = {
                Column {
                    Text("Base fare: ₹${booking.baseFare}")
                    Text("Platform fee: ₹${booking.platformFee}")
                    Text("Total: ₹${booking.totalAmount} (${booking.paymentMethod})", fontWeight = FontWeight.Bold)
                    TextButton(onClick = onMaskedCallClick) { Text("Call ${booking.displayBuddyName}") }
                    TextButton(onClick = { onRateClick(booking) }) { Text("Pay & rate") }
                }
            },
            confirmButton = { TextButton(onClick = { inspectedInvoiceBooking.value = null }) { Text("Close") } },
        )
    }
}

@Composable
fun MyBookingItemCard(booking: Booking, onClick: () -> Unit, onCancel: () -> Unit, onInvoice: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
        border = BorderStroke(1.dp, buddyBorder),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    booking.serviceTitle.ifBlank { booking.serviceName },
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = buddyCharcoal,
                )
                StatusPillBadge(booking.status)
            }
            Text("${booking.displayBuddyName} · ${booking.scheduledDate} ${booking.scheduledTime}", color = buddySlate)
            Text(booking.displayPickupAddress, color = buddySlate, style = MaterialTheme.typography.bodySmall)
            Row {
                TextButton(onClick = onClick) { Text("Book again") }
                TextButton(onClick = onInvoice) { Text("Invoice") }
                if (booking.status.uppercase() in CANCELLABLE_STATES) {
                    TextButton(onClick = onCancel) { Text("Cancel", color = buddyCrimson) }
                }
            }
        }
    }
}
