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

/**
 * Holds fixed composable content as stored values, so every caller gets the same lambda instance
 * rather than a fresh one on each recomposition.
 */
object ComposableSingletons {

    /**
     * None of these blocks reads state or parameters, which is why each one can be built once and
     * shared.
     */
    internal object SelectLocationBottomSheetKt {
        // Trailing icon of the search field
        internal val `lambda$-2133722134`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Clear search",
            modifier = androidx.compose.ui.Modifier.size(18.dp),
            tint = buddySlate
        )
        }

        /**
         * The ColumnScope receiver means this can only be passed to a slot that is invoked inside
         * a column scope.
         */
        internal val `lambda$1951733088`: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
        // Placeholder for bookmarks absence
        Text(
            text = "No saved meeting spots yet. Bookmark your favorite cafe or park during any booking for 1-tap selection.",
            modifier = androidx.compose.ui.Modifier.padding(16.dp),
            color = buddySlate,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        }

        internal val `lambda$216900874`: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
        // Placeholder while no nearby landmarks are known
        Text(
            text = "Nearby public landmarks will appear automatically once GPS lock is acquired.",
            modifier = androidx.compose.ui.Modifier.padding(16.dp),
            color = buddySlate,
            fontSize = 13.sp
        )
        }

        /**
         * The RowScope receiver ties this to slots that lay out their children horizontally.
         */
        internal val `lambda$-1517264352`: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(
            text = "Save Address",
            fontWeight = FontWeight.Bold
        )
        }

        internal val `lambda$489249647`: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text("Cancel", color = buddySlate)
        }

        /**
         * Has no receiver, so it fits any plain composable slot.
         */
        internal val `lambda$370835461`: @androidx.compose.runtime.Composable () -> Unit = {
        Text(text = "Full street / landmark address")
        }

        internal val `lambda$2088982204`: @androidx.compose.runtime.Composable () -> Unit = {
        Text(text = "Contact phone (optional)")
        }

    }
}
