/*
 * Renders each booking-flow screen and sheet on its own with fixed data, and checks that taps and
 * typed text reach the right callbacks in order. Every test records into the calls list through
 * positional lambdas, so each expected list depends on that screen's parameter order. The
 * qualifiers fix a 411×891 dp screen for every test.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.data.model.Booking
import com.example.data.model.ChatMessage
import com.example.data.model.HeyBuddyCatalog
import com.example.data.model.SafetyIncident
import com.example.data.model.UserProfile
import com.example.ui.theme.HeyBuddyTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BookingFlowScreensTest {
    @get:Rule val compose = createComposeRule()

    private val booking = Booking(
        id = "bk1", buddyId = "on_demand_dispatch", buddyName = "Ravi", serviceId = "listening",
        serviceTitle = "Listening & Talk Companion", status = "CONFIRMED", baseFare = 298, totalAmount = 318,
    )
    /**
     * JUnit creates a new instance for each test, so this list starts empty in each one.
     */
    private val calls = mutableListOf<Any>()

    /**
     * Wraps any screen in the app theme before setting it as content.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = compose.setContent { HeyBuddyTheme(content) }

    @Test
    fun myBookingsCancelsAndRatesTheTappedBooking() {
        // Cancel hands the booking to the fourth lambda. Pay & rate sends the booking paired with
        // "rate" to the fifth lambda.
        show { MyBookingsScreen(listOf(booking), {}, { calls += "rebook" }, { calls += it }, { calls += "rate" to it }, {}, isLoading = false) }
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Invoice").performClick()
        // Tapping Invoice records no call. It only reveals the booking's total of 318.
        compose.onNodeWithText("Total: ₹318 (UPI)").assertExists()
        compose.onNodeWithText("Pay & rate").performClick()
        assertEquals(listOf(booking, "rate" to booking), calls)
    }

    @Test
    fun myBookingsShowsEmptyAndLoadingStates() {
        // The flag is held in mutable state, so changing it later recomposes the screen from the
        // skeleton to the empty message.
        val loading = androidx.compose.runtime.mutableStateOf(true)
        show { MyBookingsScreen(emptyList(), {}, {}, {}, {}, {}, isLoading = loading.value) }
        compose.onNodeWithTag("my_bookings_skeleton").assertExists()
        loading.value = false
        compose.onNodeWithText("No bookings yet.").assertExists()
    }

    @Test
    fun chatHubOpensTheBuddysThreadAndSendsOnlyNonBlankMessages() {
        val messages = listOf(ChatMessage(id = "m1", bookingId = "bk1", senderName = "Ravi", isFromCustomer = false, text = "On my way"))
        show {
            ChatHubScreen(null, listOf(booking), listOf(HeyBuddyCatalog.ON_DEMAND_DISPATCH_BUDDY), messages, {}, { calls += "open:$it" }, { calls += it }, {})
        }
        // A CONFIRMED booking is listed under Upcoming, not Past.
        compose.onNodeWithText("Past").performClick()
        compose.onNodeWithText("Ravi").assertDoesNotExist()
        compose.onNodeWithText("Upcoming").performClick()
        compose.onNodeWithText("Ravi").performClick()
        compose.onNodeWithText("On my way").assertExists()
        // Send stays disabled while the input is blank, so nothing is recorded before text is
        // typed.
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
        compose.onNodeWithText("Message Ravi").performTextInput("See you at the cafe")
        compose.onNodeWithContentDescription("Send").performClick()
        // Opening the thread passes the booking's buddyId, and sending passes the typed text
        // unchanged.
        assertEquals(listOf("open:on_demand_dispatch", "See you at the cafe"), calls)
    }

    @Test
    fun paymentPicksTheWalletShowingItsBalanceAndPays() {
        show { PaymentScreen(booking, UserProfile(walletBalance = 500), "UPI", false, {}, { calls += it }, { calls += "pay" }) }
        // The wallet option's label carries the balance from UserProfile, and choosing it sends
        // "WALLET".
        compose.onNodeWithText("HeyBuddy Wallet (₹500)").performClick()
        // The pay button shows the booking's totalAmount, 318.
        compose.onNodeWithText("Pay ₹318").performClick()
        assertEquals(listOf("WALLET", "pay"), calls)
    }

    @Test
    fun rateBuddySubmitsStarsAndTagsWithAnEmptyComment() {
        // The screen starts at 5 stars with an empty comment. The comment is never edited, so its
        // callback stays silent.
        show { RateBuddyScreen(booking, 5, emptySet(), "", false, {}, { calls += it }, { calls += it }, { calls += "comment" }, { calls += "submit" }, {}) }
        // Tapping the fourth star sends 4 to the rating callback.
        compose.onNodeWithContentDescription("4 stars").performClick()
        compose.onNodeWithText("Punctual").performClick()
        compose.onNodeWithText("Submit review").performClick()
        assertEquals(listOf(4, "Punctual", "submit"), calls)
    }

    @Test
    fun ongoingServiceShowsElapsedTimeAndEnds() {
        show { OngoingServiceScreen(booking.copy(status = "ONGOING"), 3725, { calls += "end" }, {}, {}, { calls += "charges" }, {}, {}) }
        // 3725 s is 1 h, 2 min and 5 s, shown as 01:02:05.
        compose.onNodeWithText("01:02:05").assertExists()
        compose.onNodeWithText("Extra charges").performClick()
        compose.onNodeWithText("End service").performClick()
        assertEquals(listOf("charges", "end"), calls)
    }

    @Test
    fun walletShowsBalanceAndAddsMoney() {
        show { CustomerWalletScreen(750, {}, { calls += "add" }) }
        compose.onNodeWithText("₹750").assertExists()
        compose.onNodeWithText("Add money").performClick()
        assertEquals(listOf("add"), calls)
    }

    @Test
    fun profileSafetyTabAddsATrustedContactAndListsReports() {
        val incident = SafetyIncident(buddyName = "Ravi", category = "SOS_EMERGENCY", status = "OPEN")
        show {
            ProfileAndSafetyScreen(
                UserProfile(displayName = "Asha"), 1, listOf(incident), false, {}, {}, {}, { n, p -> calls += n to p },
                {}, {}, {}, {}, isLoading = false, updateSection = { androidx.compose.material3.Text("Update settings") },
            )
        }
        // Each report is listed as buddy name · category · status.
        compose.onNodeWithText("Ravi · SOS_EMERGENCY · OPEN").assertExists()
        compose.onNodeWithText("Name").performTextInput("Meera")
        compose.onNodeWithText("Mobile number").performTextInput("9876543210")
        // The button is scrolled into view first. The contact reaches the callback as a (name,
        // number) pair.
        compose.onNodeWithText("Add trusted contact").performScrollTo().performClick()
        compose.onNodeWithText("Profile").performClick()
        // The Profile tab shows the updateSection slot that was passed in.
        compose.onNodeWithText("Update settings").assertExists()
        assertEquals(listOf("Meera" to "9876543210"), calls)
    }

    @Test
    fun maskedCallHidesTheNumberAndEnds() {
        show { MaskedCallBottomSheet("Ravi", "9876543210", { calls += "end" }) }
        // Only the last three digits of 9876543210 are shown after the mask.
        compose.onNodeWithText("Masked line · ••••210").assertExists()
        compose.onNodeWithText("End call").performClick()
        assertEquals(listOf("end"), calls)
    }

    @Test
    fun sosSheetSendsTheEmergencyWithNotesAndAReportWithout() {
        show { SosSafetyBottomSheet("Ravi", {}, { h, n, halt -> calls += Triple(h, n, halt) }) }
        compose.onNodeWithText("Report a concern").performClick()
        compose.onNodeWithText("What happened? (optional)").performTextInput("Followed outside")
        compose.onNodeWithText("SOS · call 112 and halt session").performClick()
        // The report is sent before any notes are typed, so it carries empty notes and no halt.
        // The SOS carries the typed notes and halts the session.
        assertEquals(listOf(Triple("SAFETY_CONCERN", "", false), Triple("SOS_EMERGENCY", "Followed outside", true)), calls)
    }
}
