package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.Booking
import com.example.data.model.BookingStatus
import com.example.data.model.BuddyProfile
import com.example.data.model.ChatMessage
import com.example.data.model.HeyBuddyCatalog
import com.example.ui.components.BuddyAvatarBadge
import com.example.ui.components.BuddyTopBar
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCream
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.buddyWarmIvory

@Composable
fun ChatHubScreen(
    activeBooking: Booking?,
    bookings: List<Booking>,
    buddies: List<BuddyProfile>,
    conversations: List<ChatMessage>,
    onBackClick: () -> Unit,
    onBuddySelected: (String) -> Unit,
    onSendMessage: (String) -> Unit,
    onMaskedCallClick: () -> Unit,
) {
    // One thread per buddy, from that buddy's latest booking; the buddy list gives colour and presence.
    val threads = bookings.distinctBy { it.buddyId }.map { booking ->
        val buddy = buddies.firstOrNull { it.id == booking.buddyId }
        val status = BookingStatus.fromCode(booking.status)
        ConversationThreadSummary(
            threadId = booking.buddyId,
            companionName = booking.displayBuddyName,
            serviceLabel = booking.serviceTitle.ifBlank { booking.serviceName },
            serviceEmoji = "🤝",
            tagBgHex = 0xFFFFF3D6L,
            tagTextHex = HeyBuddyCatalog.findServiceById(booking.serviceId)?.accentHex ?: 0xFFD97706L,
            avatarColorHex = buddy?.avatarColorHex ?: 0xFFF59E0BL,
            lastMessage = conversations.lastOrNull { it.bookingId == booking.id }?.text ?: booking.displayPickupAddress,
            timestampLabel = "${booking.scheduledDate} ${booking.scheduledTime}".trim(),
            statusCategory = when (status) {
                BookingStatus.CONFIRMED -> ChatFilterTab.UPCOMING
                BookingStatus.EN_ROUTE, BookingStatus.ARRIVED, BookingStatus.ONGOING -> ChatFilterTab.ACTIVE
                else -> ChatFilterTab.PAST
            },
            statusBadgeText = status.displayLabel,
            unreadCount = 0,
            isOnline = buddy != null,
        )
    }
    val selectedThread = remember { mutableStateOf(threads.firstOrNull { it.threadId == activeBooking?.buddyId }) }
    var filter by remember { mutableStateOf(ChatFilterTab.ALL) }
    var draft by remember { mutableStateOf("") }
    val thread = selectedThread.value
    val callButton: @Composable () -> Unit = { IconButton(onClick = onMaskedCallClick) { Icon(Icons.Filled.Call, "Masked call") } }
    Column(Modifier.fillMaxSize().background(buddyWarmIvory)) {
        if (thread == null) {
            BuddyTopBar(title = "Chats", onBackClick = onBackClick, trailing = callButton)
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChatFilterTab.entries.forEach { tab -> FilterChip(filter == tab, onClick = { filter = tab }, label = { Text(tab.label) }) }
            }
            val shown = threads.filter { filter == ChatFilterTab.ALL || it.statusCategory == filter }
            val itemContent = ChatHubItemContent(shown, onBuddySelected, selectedThread)
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(
                    shown.size,
                    ChatHubItemKey({ (it as ConversationThreadSummary).threadId }, shown),
                    ChatHubItemContentType(ChatHubDefaultContentType, shown),
                ) { itemContent.invoke(this, it) }
            }
        } else {
            BuddyTopBar(title = thread.companionName, onBackClick = { selectedThread.value = null }, trailing = callButton)
            val itemContent = ChatMessageItemContent(conversations)
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    conversations.size,
                    ChatMessageItemKey({ (it as ChatMessage).id }, conversations),
                    ChatMessageItemContentType(ChatMessageDefaultContentType, conversations),
                ) { itemContent.invoke(this, it) }
            }
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("Message ${thread.companionName}") })
                // A blank message is not sent.
                IconButton(onClick = { onSendMessage(draft); draft = "" }, enabled = draft.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Send")
                }
            }
        }
    }
}

@Composable
fun ConversationHubRowCard(thread: ConversationThreadSummary, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = buddySurfaceWhite,
        border = BorderStroke(1.dp, buddyBorder),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            BuddyAvatarBadge(name = thread.companionName, color = thread.avatarColorHex, avatarSize = 46.dp, verified = thread.isOnline)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(thread.companionName, fontWeight = FontWeight.Bold, color = buddyCharcoal)
                Text(
                    "${thread.serviceEmoji} ${thread.serviceLabel}",
                    Modifier.background(Color(thread.tagBgHex), RoundedCornerShape(50)).padding(horizontal = 8.dp),
                    color = Color(thread.tagTextHex),
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(thread.lastMessage, color = buddySlate, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(thread.statusBadgeText, style = MaterialTheme.typography.labelSmall, color = buddyCharcoal)
                Text(thread.timestampLabel, style = MaterialTheme.typography.labelSmall, color = buddySlate)
                if (thread.unreadCount > 0) Text("${thread.unreadCount}", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun ChatBubble(senderName: String, text: String, isFromCustomer: Boolean) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (isFromCustomer) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(16.dp),
            color = if (isFromCustomer) buddyCream else buddySurfaceWhite,
            border = BorderStroke(1.dp, buddyBorder),
        ) {
            Column(Modifier.padding(10.dp)) {
                Text(senderName, style = MaterialTheme.typography.labelSmall, color = buddySlate)
                Text(text, color = buddyCharcoal)
            }
        }
    }
}
