/*
 * Routes user events from the update-settings controls and the customer sheets to view model
 * calls, and draws the customer bottom navigation bar. The caller owns the select-location sheet's
 * visibility as a MutableState. The map-picker path dismisses the instant-booking sheet and raises
 * that flag. The three booking-open paths lower the flag and then call openInstantBooking with the
 * service, buddy and schedule flag read from the current booking draft. The nav bar keeps no state
 * of its own: the selected tab comes in as a parameter and taps go out through onTabSelected.
 */
package com.example

import com.example.viewmodel.BookingDraftState
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.location.CustomerLocationManager
import com.example.location.PlaceSearchResult
import com.example.ui.theme.HeyBuddyThemeController
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.update.DistributionMode
import com.example.update.ReleaseChannel
import com.example.update.UpdateSimulationScenario
import com.example.update.UpdateViewModel
import com.example.viewmodel.BottomNavTab
import com.example.viewmodel.CustomerViewModel

/**
 * Each update-settings handler from here through onAutoUpdateChanged passes its single value
 * straight to the matching UpdateViewModel setter, with no checks or changes here.
 */
internal fun onReleaseChannelSelected(
    model: UpdateViewModel,
    channel: ReleaseChannel
) {
    model.selectReleaseChannel(channel)
}

internal fun onDistributionModeSelected(
    model: UpdateViewModel,
    mode: DistributionMode
) {
    model.selectDistributionMode(mode)
}

internal fun onSimulationScenarioSelected(
    model: UpdateViewModel,
    scenario: UpdateSimulationScenario
) {
    model.selectSimulationScenario(scenario)
}

internal fun onAutoCheckOnLaunchChanged(
    model: UpdateViewModel,
    enabled: Boolean
) {
    model.setAutoCheckOnLaunch(enabled)
}

internal fun onBackgroundDownloadChanged(
    model: UpdateViewModel,
    enabled: Boolean
) {
    model.setBackgroundDownloadEnabled(enabled)
}

internal fun onAutoUpdateChanged(
    model: UpdateViewModel,
    enabled: Boolean
) {
    model.setAutoUpdateEnabled(enabled)
}

/**
 * Closing the call sheet only clears the view model's flag; nothing else is reset.
 */
internal fun onCallSheetDismissed(model: CustomerViewModel) {
    model.setShowCallSheet(false)
}

internal fun onSosSheetDismissed(model: CustomerViewModel) {
    model.setShowSosSheet(false)
}

/**
 * The view model records the SOS for every category and emergency value. The dialer opens only
 * when emergency is true and the category is exactly "SOS_EMERGENCY". For example, emergency=true
 * with category "MEDICAL" is recorded but opens no dialer.
 */
internal fun onSosTriggered(
    model: CustomerViewModel,
    context: Context,
    category: String,
    description: String,
    emergency: Boolean
) {
    model.triggerSosAndIncident(category, description, emergency)
    // Emergency SOS also opens the dialer with the emergency number
    if (emergency && category == "SOS_EMERGENCY") {
        // ACTION_DIAL only fills in the dialer and does not place the call. Any exception from
        // startActivity is swallowed, so a device that cannot open the dialer still has the SOS
        // recorded, because the view model call above has already run.
        try {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
        } catch (_: Exception) {
        }
    }
}

internal fun onInstantBookingDismissed(model: CustomerViewModel) {
    model.dismissInstantBooking()
}

/**
 * The duration is passed through unchanged; its unit and any limits are set by the view model.
 */
internal fun onDraftDurationChanged(
    model: CustomerViewModel,
    duration: Long
) {
    model.updateDraftDuration(duration)
}

/**
 * The mode and the optional time go in one call, so the view model updates both together rather
 * than in two separate steps.
 */
internal fun onDraftScheduleModeChanged(
    model: CustomerViewModel,
    scheduledLater: Boolean,
    time: String?
) {
    model.updateDraftScheduleMode(scheduledLater, time)
}

internal fun onDraftComfortChanged(
    model: CustomerViewModel,
    pref: String
) {
    model.updateDraftComfortPreference(pref)
}

internal fun onDraftPickupAddressChanged(
    model: CustomerViewModel,
    addr: String
) {
    model.updateDraftPickupAddress(addr)
}

/**
 * Checking and sending the booking are handled entirely by the view model.
 */
internal fun onInstantBookingSubmitted(model: CustomerViewModel) {
    model.submitInstantBookingSheet()
}

/**
 * The booking sheet is dismissed in the view model before the location sheet is asked to show, so
 * the two sheets are not requested at once.
 */
internal fun openMapPickerFromInstantBooking(
    model: CustomerViewModel,
    selectLocationSheetVisible: MutableState<Boolean>
) {
    model.dismissInstantBooking()
    // The map picker passes true here; each open path below resets the same flag to false before
    // opening the sheet.
    setSelectLocationSheetVisible(selectLocationSheetVisible, true)
}

/**
 * The draft is read through State when this is called, so the sheet opens with the latest selected
 * service, buddy and schedule flag.
 */
internal fun onInstantBookingOpened(
    model: CustomerViewModel,
    selectLocationSheetVisible: MutableState<Boolean>,
    bookingDraftState: State<BookingDraftState>
) {
    setSelectLocationSheetVisible(selectLocationSheetVisible, false)
    model.openInstantBooking(
        readBookingDraft(bookingDraftState).selectedService,
        readBookingDraft(bookingDraftState).selectedBuddy,
        readBookingDraft(bookingDraftState).isScheduledLater
    )
}

internal fun onLiveGpsBookingOpened(
    model: CustomerViewModel,
    customerLocationManager: CustomerLocationManager,
    selectLocationSheetVisible: MutableState<Boolean>,
    bookingDraftState: State<BookingDraftState>
) {
    setSelectLocationSheetVisible(selectLocationSheetVisible, false)
    // A GPS refresh is requested in the same step before the booking sheet is opened with the
    // current draft values.
    model.refreshLiveGpsLocation(customerLocationManager)
    model.openInstantBooking(
        readBookingDraft(bookingDraftState).selectedService,
        readBookingDraft(bookingDraftState).selectedBuddy,
        readBookingDraft(bookingDraftState).isScheduledLater
    )
}

internal fun onPlaceSelectedForBooking(
    model: CustomerViewModel,
    selectLocationSheetVisible: MutableState<Boolean>,
    bookingDraftState: State<BookingDraftState>,
    place: PlaceSearchResult
) {
    // The picked place is handed to the view model first, then the location sheet is hidden and
    // the booking sheet opened.
    model.selectPlaceFromSearch(place, true)
    setSelectLocationSheetVisible(selectLocationSheetVisible, false)
    model.openInstantBooking(
        readBookingDraft(bookingDraftState).selectedService,
        readBookingDraft(bookingDraftState).selectedBuddy,
        readBookingDraft(bookingDraftState).isScheduledLater
    )
}

/**
 * Renders one item per tab in a fixed order and reports taps to the caller. The caller must pass
 * the new tab back as selectedTab for the highlight to move.
 */
@Composable
internal fun CustomerBottomNavBar(
    selectedTab: BottomNavTab,
    onTabSelected: (BottomNavTab) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Read on each composition and used only to pick the indicator color.
    val darkActive = HeyBuddyThemeController.isDarkActive
    NavigationBar(
        containerColor = buddySurfaceWhite,
        tonalElevation = 6.dp
    ) {
        // Each entry holds the tab, its label, and a pair of filled (selected) and outlined
        // (unselected) icons. The list order is the order the items appear in the bar.
        listOf(
            Triple(BottomNavTab.HOME, "Home", Icons.Filled.Home to Icons.Outlined.Home),
            Triple(BottomNavTab.BOOKINGS, "Bookings", Icons.Filled.CalendarMonth to Icons.Outlined.CalendarMonth),
            Triple(BottomNavTab.CHAT, "Chat", Icons.Filled.ChatBubble to Icons.Outlined.ChatBubbleOutline),
            Triple(BottomNavTab.PROFILE, "Profile", Icons.Filled.Person to Icons.Outlined.PersonOutline)
        ).forEach { (tab, label, icons) ->
            val selected = selectedTab == tab
            NavigationBarItem(
                selected = selected,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onTabSelected(tab)
                },
                icon = {
                    Icon(
                        imageVector = if (selected) icons.first else icons.second,
                        contentDescription = label,
                        modifier = Modifier.size(24.dp)
                    )
                },
                label = {
                    Text(
                        text = label,
                        fontSize = 11.5.sp,
                        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                modifier = Modifier.testTag("bottom_nav_${tab.name.lowercase()}"),
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color(0xFFEA580C),
                    selectedTextColor = Color(0xFFEA580C),
                    indicatorColor = if (darkActive) Color(0x33EA580C) else Color(0xFFFFF0E0),
                    unselectedIconColor = buddySlate,
                    unselectedTextColor = buddySlate
                )
            )
        }
    }
}
