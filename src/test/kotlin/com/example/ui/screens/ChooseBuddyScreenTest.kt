/*
 * Renders the buddy chooser with one catalog buddy. It checks that a sort chip, the buddy's name
 * and the Select button reach their callbacks in order.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.model.BuddyProfile
import com.example.data.model.HeyBuddyCatalog
import com.example.ui.theme.HeyBuddyTheme
import com.example.viewmodel.BuddySortFilter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChooseBuddyScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun filterOpenAndSelectReachTheirCallbacks() {
        val events = mutableListOf<Any>()
        val buddy = HeyBuddyCatalog.ON_DEMAND_DISPATCH_BUDDY
        compose.setContent {
            HeyBuddyTheme {
                ChooseBuddyScreen(
                    selectedService = HeyBuddyCatalog.services.first(),
                    sortFilter = BuddySortFilter.NEARBY,
                    buddies = listOf(buddy),
                    onBackClick = {},
                    onFilterSelected = { events += it },
                    onBuddyClick = { events += it },
                    onSelectBuddy = { events += "select" },
                )
            }
        }
        // The Top Rated chip maps to BuddySortFilter.RATINGS.
        compose.onNodeWithText("Top Rated").performClick()
        compose.onNodeWithText(buddy.name).performClick()
        compose.onNodeWithText("Select").performClick()
        // The buddy appears twice before "select". Together, the name tap and the Select tap
        // produce two onBuddyClick calls before onSelectBuddy runs.
        assertEquals(listOf<Any>(BuddySortFilter.RATINGS, buddy, buddy, "select"), events)
    }
}
