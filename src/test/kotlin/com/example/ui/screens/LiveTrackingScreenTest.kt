/*
 * Renders live tracking for a buddy en route, with a two-point road route. It checks the start
 * code, the distance and time line, the absence of a cancel button, and that Chat hands on the
 * buddy's id.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.data.model.Booking
import com.example.location.CustomerGpsFix
import com.example.location.GeoLatLng
import com.example.location.RoadRouteResult
import com.example.ui.theme.HeyBuddyTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveTrackingScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun liveTrackingShowsRouteAndStartCodeAndOpensTheBuddysChat() {
        val calls = mutableListOf<Any>()
        val booking = Booking(id = "bk1", buddyId = "b7", buddyName = "Ravi", status = "EN_ROUTE", startOtp = "4821", partnerLatitude = 12.97, partnerLongitude = 77.59)
        val route = RoadRouteResult(listOf(GeoLatLng(12.97, 77.59), GeoLatLng(12.98, 77.60)), 1.4, 6, "MG Road", true)
        compose.setContent {
            HeyBuddyTheme {
                LiveTrackingScreen(
                    booking, CustomerGpsFix(12.98, 77.60), route, 1.4f, "6", {}, {}, { calls += it }, {}, {}, {}, {}, {},
                    onCancelServiceClick = null,
                )
            }
        }
        compose.onNodeWithText("Start code: 4821").performScrollTo().assertExists()
        compose.onNodeWithText("1.4 km away · 6 min").assertExists()
        compose.onNodeWithText("Cancel service").assertDoesNotExist()
        compose.onNodeWithText("Chat").performScrollTo().performClick()
        // Chat passes the booking's buddyId, b7.
        assertEquals(listOf("b7"), calls)
    }
}
