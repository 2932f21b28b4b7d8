/*
 * Draws a full-height vertical navigation rail with four fixed destinations, highlights the entry
 * equal to the given tab and reports taps through onTabSelected. The rail holds no selection state
 * of its own, so the highlight moves only when the caller updates tab in response to the callback.
 * A selected entry uses the filled icon, a bolder label and the accent colours, while the others
 * use the outlined icon and buddySlate.
 */
package com.example

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.CalendarMonth as OutlinedCalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.HeyBuddyThemeController
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.viewmodel.BottomNavTab

@Composable
internal fun CustomerSideNavRail(
    tab: BottomNavTab,
    onTabSelected: (BottomNavTab) -> Unit
) {
    // The haptic handle is captured here, in composable scope, because the onClick lambda below is
    // not a composable context and cannot read composition locals.
    val hapticFeedback = LocalHapticFeedback.current
    // Read once per composition and used only to pick the indicator colour for every item.
    val isDark = HeyBuddyThemeController.isDarkActive

    NavigationRail(
        modifier = Modifier.fillMaxHeight(),
        containerColor = buddySurfaceWhite
    ) {
        // List order sets the top-to-bottom order of the rail. Each Pair holds the selected icon
        // first and the unselected icon second, and the label text also serves as the icon's
        // content description.
        val items = listOf(
            Triple(BottomNavTab.HOME, "Home", Pair(Icons.Filled.Home, Icons.Outlined.OutlinedHome)),
            Triple(BottomNavTab.BOOKINGS, "Bookings", Pair(Icons.Filled.CalendarMonth, Icons.Outlined.OutlinedCalendarMonth)),
            Triple(BottomNavTab.CHAT, "Chat", Pair(Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline)),
            Triple(BottomNavTab.PROFILE, "Profile", Pair(Icons.Filled.Person, Icons.Outlined.PersonOutline))
        )

        // If tab equals none of the four entries, every item renders unselected.
        items.forEach { (itemTab, label, icons) ->
            val isSelected = tab == itemTab
            // Haptic feedback fires before the callback on every tap, including a tap on the
            // already-selected item. The test tag is built from the lowercased enum name, so
            // BOOKINGS gets the tag "bottom_nav_bookings".
            NavigationRailItem(
                selected = isSelected,
                onClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onTabSelected(itemTab)
                },
                icon = {
                    Icon(
                        imageVector = if (isSelected) icons.first else icons.second,
                        contentDescription = label,
                        modifier = Modifier.size(24.dp)
                    )
                },
                label = {
                    Text(
                        text = label,
                        fontSize = 11.5.sp,
                        fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = Color(0xFFEA580C),
                    selectedTextColor = Color(0xFFEA580C),
                    indicatorColor = if (isDark) Color(0x33EA580C) else Color(0xFFFFF0E0),
                    unselectedIconColor = buddySlate,
                    unselectedTextColor = buddySlate
                ),
                modifier = Modifier.testTag("bottom_nav_${itemTab.name.lowercase()}")
            )
        }
    }
}
