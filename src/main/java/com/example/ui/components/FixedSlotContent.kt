/*
 * Holds fixed composable content for a location-picking sheet: a clear icon, empty-state messages,
 * button labels and field labels. Each value is a lambda built once and passed as a slot. Its
 * receiver type decides where it fits: ColumnScope for column children, RowScope for row content
 * such as button bodies, and none for plain slots like a field label. Most of them share the
 * buddySlate color.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.buddySlate

object FixedSlotContent {

    /**
     * Internal, so these slots are visible only inside the same module.
     */
    internal object SelectLocationSheet {
        // Trailing icon of the search field
        internal val clearSearchIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Clear search",
            modifier = androidx.compose.ui.Modifier.size(18.dp),
            tint = buddySlate
        )
        }

        /**
         * ColumnScope receiver means this lambda can only be called from a column-scoped slot. The
         * explicit lineHeight keeps the long message readable when it wraps.
         */
        internal val noSavedSpotsText: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
        // Placeholder for bookmarks absence
        Text(
            text = "No saved meeting spots yet. Bookmark your favorite cafe or park during any booking for 1-tap selection.",
            modifier = androidx.compose.ui.Modifier.padding(16.dp),
            color = buddySlate,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        }

        /**
         * Unlike the saved-spots message, no lineHeight is set, so the default line spacing
         * applies.
         */
        internal val noNearbyLandmarksText: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
        // Placeholder while no nearby landmarks are known
        Text(
            text = "Nearby public landmarks will appear automatically once GPS lock is acquired.",
            modifier = androidx.compose.ui.Modifier.padding(16.dp),
            color = buddySlate,
            fontSize = 13.sp
        )
        }

        /**
         * Bold with no color set, so it takes the surrounding content color, unlike the slate
         * Cancel label.
         */
        internal val saveAddressLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(
            text = "Save Address",
            fontWeight = FontWeight.Bold
        )
        }

        internal val cancelLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text("Cancel", color = buddySlate)
        }

        /**
         * The plain () -> Unit type matches no-receiver label slots.
         */
        internal val addressFieldLabel: @androidx.compose.runtime.Composable () -> Unit = {
        Text(text = "Full street / landmark address")
        }

        /**
         * The word optional is only label text; nothing here checks whether a phone number was
         * entered.
         */
        internal val phoneFieldLabel: @androidx.compose.runtime.Composable () -> Unit = {
        Text(text = "Contact phone (optional)")
        }

    }
}
