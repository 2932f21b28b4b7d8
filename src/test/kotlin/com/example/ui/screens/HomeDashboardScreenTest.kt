/*
 * Renders the home dashboard with a live fix, one recent place and one buddy. It taps the instant
 * booking button, the recent place, a category chip and a service card, and checks that each
 * reaches its own callback in order. Chips and services sit in rows nested inside the scrolling
 * screen, so the test scrolls the outer list to a nearby node before tapping inside a row.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.HeyBuddyCatalog
import com.example.location.CustomerGpsFix
import com.example.location.CustomerLocationManager
import com.example.location.PlaceSearchResult
import com.example.ui.theme.HeyBuddyTheme
import com.example.update.UpdateUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeDashboardScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun homeWithMapHandsOnRecentPlaceInstantBookingAndService() {
        val events = mutableListOf<Any>()
        // The second argument is the title. It is both the text tapped below and the value that
        // gets recorded.
        val place = PlaceSearchResult("p1", "Cubbon Park", "Kasturba Road", "Bengaluru", 12.9763, 77.5929, 0.4)
        compose.setContent {
            HeyBuddyTheme {
                HomeDashboardScreen(
                    userLocationName = "MG Road", userLocationCity = "Bengaluru", activeBooking = null,
                    updateState = UpdateUiState(), locationFix = CustomerGpsFix(12.9716, 77.5946, isLiveHardwareFix = true),
                    locationManager = CustomerLocationManager(ApplicationProvider.getApplicationContext()),
                    userName = "Asha", isHomeLoaded = true,
                    onCategorySelected = { events += it }, onServiceSelected = { events += it.id },
                    onWalletToggled = {}, onOpenWalletClick = {}, onOpenAllServicesClick = {},
                    onInstantBookingClick = { events += "instant" }, onTrackBookingClick = {},
                    onRestartUpdateDownload = {}, onOpenUpdateCenter = {}, onMapPointSelected = { _, _ -> },
                    onDetectGpsLocation = {}, onSelectRecentLocation = { p, viaDropOff -> events += p.title to viaDropOff },
                    buddies = listOf(HeyBuddyCatalog.ON_DEMAND_DISPATCH_BUDDY), recentPlaces = listOf(place),
                )
            }
        }
        compose.onNodeWithText("Book a buddy now").performScrollTo().performClick()
        // A place tapped from the recent list reports viaDropOff as false.
        compose.onNodeWithText("Cubbon Park").performScrollTo().performClick()
        compose.onNodeWithText("See all").performScrollTo() // the chips and the services row are nested scrollers
        compose.onNodeWithText("Public Venue").performClick()
        compose.onNodeWithText("Open wallet").performScrollTo()
        // The card label contains a line break, so the text match must include it.
        compose.onNodeWithText("Listening\nCompanion").performClick()
        // Lets the composition settle before the recorded list is checked.
        compose.waitForIdle()
        assertEquals(listOf<Any>("instant", "Cubbon Park" to false, "Public Venue", "listening"), events)
    }
}
