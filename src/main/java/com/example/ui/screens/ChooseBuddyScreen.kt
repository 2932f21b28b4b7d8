package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.BuddyProfile
import com.example.data.model.ServiceCategory
import com.example.ui.components.BuddyAvatarBadge
import com.example.ui.components.BuddyTopBar
import com.example.ui.components.ChooseBuddyListSkeleton
import com.example.ui.components.ClaymorphicService3DIcon
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyAmberDeep
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyDarkInk
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.buddyWarmIvory
import com.example.viewmodel.BuddySortFilter

/** Buddies for the selected service under a sort filter; a card opens the buddy, its button picks it and goes on. */
@Composable
fun ChooseBuddyScreen(
    selectedService: ServiceCategory,
    sortFilter: BuddySortFilter,
    buddies: List<BuddyProfile>,
    onBackClick: () -> Unit,
    onFilterSelected: (BuddySortFilter) -> Unit,
    onBuddyClick: (BuddyProfile) -> Unit,
    onSelectBuddy: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = buddyWarmIvory) {
        Column {
            BuddyTopBar(title = stringResource(R.string.choose_buddy_title), onBackClick = onBackClick)
            Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                ClaymorphicService3DIcon(serviceId = selectedService.id, iconSize = 40.dp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(selectedService.title, color = buddyCharcoal, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    Text(stringResource(R.string.trust_buddies), color = buddySlate, style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BuddySortFilter.entries.forEach { filter ->
                    FilterChip(selected = filter == sortFilter, onClick = { onFilterSelected(filter) }, label = { Text(filter.label) })
                }
            }
            if (buddies.isEmpty()) {
                ChooseBuddyListSkeleton(modifier = Modifier.padding(16.dp))
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(buddies, key = { it.id }) { buddy ->
                        BuddyCard(buddy, onClick = { onBuddyClick(buddy) }, onSelect = { onBuddyClick(buddy); onSelectBuddy() })
                    }
                }
            }
        }
    }
}

@Composable
private fun BuddyCard(buddy: BuddyProfile, onClick: () -> Unit, onSelect: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = buddySurfaceWhite,
        border = BorderStroke(1.dp, buddyBorder),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            BuddyAvatarBadge(name = buddy.name, color = buddy.avatarColorHex, verified = buddy.verified)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(buddy.name, color = buddyCharcoal, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                Text(
                    "★ %.1f (%d) · %.1f km · %d min".format(buddy.rating, buddy.reviewCount, buddy.distanceKm, buddy.etaMinutes),
                    color = buddySlate,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(buddy.tags.joinToString(" · "), color = buddySlate, style = MaterialTheme.typography.labelSmall)
                Text("₹${buddy.hourlyRate}/hr", color = buddyAmberDeep, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold))
            }
            Button(
                onClick = onSelect,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = buddyAmber, contentColor = buddyDarkInk),
            ) { Text("Select", fontWeight = FontWeight.Bold) }
        }
    }
}
