/*
 * Renders the booking details form from an empty draft. It checks that a date, a time slot, a
 * pickup note and the confirm tap reach their callbacks in that order. The wallet row is only
 * checked for presence, so onWalletToggled never fires.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.ui.theme.HeyBuddyTheme
import com.example.viewmodel.BookingDraftState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookingDetailsScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun choicesAndConfirmReachTheirCallbacks() {
        val events = mutableListOf<Any>()
        compose.setContent {
            HeyBuddyTheme {
                BookingDetailsScreen(
                    draft = BookingDraftState(),
                    isProcessing = false,
                    onBackClick = {},
                    onDateSelected = { events += it },
                    onTimeSelected = { events += it },
                    onPickupChanged = { events += it },
                    onWalletToggled = { events += it },
                    onConfirmBooking = { events += "confirm" },
                )
            }
        }
        compose.onNodeWithText("Tomorrow").performClick()
        compose.onNodeWithText("6:00 PM").performClick()
        // onNode requires exactly one match, so the screen must expose a single editable field.
        compose.onNode(hasSetTextAction()).performTextInput("Gate 2")
        compose.onNodeWithText("Pay from wallet").assertExists()
        compose.onNodeWithText("Confirm and book").performClick()
        // Each date and time choice is passed on as its own label text.
        assertEquals(listOf<Any>("Tomorrow", "6:00 PM", "Gate 2", "confirm"), events)
    }
}
