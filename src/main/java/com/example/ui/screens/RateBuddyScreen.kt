package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.Booking
import com.example.ui.components.BuddyAvatarBadge
import com.example.ui.components.BuddyTopBar
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddyWarmIvory

private val REVIEW_TAGS = listOf("Punctual", "Friendly", "Good listener", "Respectful", "Felt safe")

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RateBuddyScreen(
    activeBooking: Booking?,
    selectedRating: Int,
    selectedTags: Set<String>,
    reviewComment: String,
    isSubmitting: Boolean,
    onBackClick: () -> Unit,
    onRatingSelected: (Int) -> Unit,
    onTagClick: (String) -> Unit,
    onCommentChanged: (String) -> Unit,
    onSubmitClick: () -> Unit,
    onSkipClick: () -> Unit,
) {
    val buddyName = activeBooking?.displayBuddyName ?: ""
    Column(
        Modifier.fillMaxSize().background(buddyWarmIvory).padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BuddyTopBar(title = stringResource(R.string.rate_buddy_title), onBackClick = onBackClick)
        BuddyAvatarBadge(name = buddyName, color = 0xFFF59E0BL)
        Text("How was your time with $buddyName?", color = buddyCharcoal, modifier = Modifier.padding(12.dp))
        Row {
            (1..5).forEach { star ->
                IconButton(onClick = { onRatingSelected(star) }) {
                    Icon(if (star <= selectedRating) Icons.Filled.Star else Icons.Filled.StarBorder, "$star stars", tint = buddyAmber)
                }
            }
        }
        FlowRow(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            REVIEW_TAGS.forEach { tag -> FilterChip(tag in selectedTags, onClick = { onTagClick(tag) }, label = { Text(tag) }) }
        }
        // The comment is optional: an empty one is submitted as it stands.
        OutlinedTextField(
            value = reviewComment,
            onValueChange = onCommentChanged,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Add a comment (optional)", color = buddySlate) },
        )
        Button(onClick = onSubmitClick, enabled = !isSubmitting, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stringResource(R.string.submit_review))
        }
        TextButton(onClick = onSkipClick) { Text("Skip", color = buddySlate) }
    }
}
