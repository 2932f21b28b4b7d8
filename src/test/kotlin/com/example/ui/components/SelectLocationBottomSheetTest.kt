/*
 * Drives the location search sheet through four stages: the empty saved-places state, a query with
 * no matches, a matching query and a pick. It then checks that the pick reaches the callback and
 * is stored as a recent place. StandInServers run around each test. Search results arrive
 * asynchronously, so the test waits for text instead of asserting at once.
 */
package com.example.ui.components

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.location.CustomerGpsFix
import com.example.location.CustomerLocationManager
import com.example.location.PlaceSearchResult
import com.example.ui.theme.HeyBuddyTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowGeocoder
import standin.StandInServers

@RunWith(RobolectricTestRunner::class)
class SelectLocationBottomSheetTest {
    @get:Rule val compose = createComposeRule()

    // The platform Geocoder fallback of searchPlaces waits out a 15 s timeout under Robolectric.
    @Before fun startStandIns() {
        StandInServers.startAll()
        // Makes Geocoder.isPresent() report false while the shadow is in force.
        ShadowGeocoder.setIsPresent(false)
    }
    @After fun stopStandIns() = StandInServers.stopAll()

    /**
     * Polls for up to 10 s for any node with exactly this text. If none appears, the test times
     * out.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun searchShowsEmptyStateThenAPickedPlaceIsHandedOnAndRemembered() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var picked: PlaceSearchResult? = null
        compose.setContent {
            HeyBuddyTheme {
                // Only the last lambda records anything; the two before it are no-ops here.
                SelectLocationBottomSheet(CustomerGpsFix(12.9716, 77.5946), CustomerLocationManager(context), {}, {}, { picked = it })
            }
        }
        compose.onNodeWithText("No saved meeting spots yet. Bookmark your favorite cafe or park during any booking for 1-tap selection.").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("zzqxv")
        waitForText("No places found for \"zzqxv\"")
        // performTextInput inserts at the cursor, so without clearing first the next query would
        // become "zzqxvCubbon".
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Cubbon")
        waitForText("Cubbon Park")
        // The title can match more than one node, so the first match is tapped.
        compose.onAllNodesWithText("Cubbon Park")[0].performClick()
        assertEquals("Cubbon Park", picked?.title)
        // The pick must also land at the head of the recent list in SavedAddressStore.
        assertEquals("Cubbon Park", SavedAddressStore.loadRecent(context).first().title)
    }
}
