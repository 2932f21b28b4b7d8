/*
 * Renders the instant booking sheet in scheduled-later mode. It checks the fare line and the
 * disabled confirm button, then that a time slot, the map picker, the venue and confirm reach
 * their callbacks in order. Pickup text is held in test state rather than recorded, so the sheet
 * recomposes with whatever was typed.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.ui.theme.HeyBuddyTheme
import com.example.viewmodel.BookingDraftState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RapidoInstantBookingBottomSheetTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun laterSlotVenueMapAndConfirmReachTheirCallbacks() {
        val events = mutableListOf<Any?>()
        // This is delegated mutable state, so setting it from onUpdatePickup recomposes the sheet
        // with the new address.
        var pickup by mutableStateOf("")
        compose.setContent {
            HeyBuddyTheme {
                RapidoInstantBookingBottomSheet(
                    draftState = BookingDraftState(isScheduledLater = true),
                    currentPickupAddress = pickup,
                    locationResolved = true,
                    baseRatePerHour = 149,
                    isProcessing = false,
                    onDismiss = {},
                    onUpdateDate = { events += it },
                    onUpdateTime = { isNow, slot -> events += isNow; events += slot },
                    onUpdatePickup = { pickup = it },
                    onUpdateVenue = { events += it },
                    onConfirm = { events += "confirm" },
                    onOpenMapPicker = { events += "map" },
                )
            }
        }
        // ₹149 × 1 h + ₹20 = ₹169.
        compose.onNodeWithText("₹149/hr × 1 h + ₹20 fee = ₹169").assertExists()
        // The button is disabled in the initial state, where the pickup is empty.
        compose.onNodeWithText("Confirm and book").assertIsNotEnabled()
        // A later slot calls onUpdateTime with false and the slot, which adds two entries.
        compose.onNodeWithText("2:00 PM").performClick()
        compose.onNodeWithContentDescription("Pick on map").performClick()
        compose.onNodeWithText("Pickup").performTextInput("Gate 2")
        // The venue callback receives the whole typed text as a single entry.
        compose.onNodeWithText("Public venue").performTextInput("Cafe Mocha")
        compose.onNodeWithText("Confirm and book").performScrollTo().performClick()
        assertEquals(listOf<Any?>(false, "2:00 PM", "map", "Cafe Mocha", "confirm"), events)
    }
}
