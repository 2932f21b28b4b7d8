/*
 * Taps a coming-soon service and dismisses its notice, then taps a bookable one. It checks that
 * only the bookable service reaches onServiceSelected.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.model.ServiceCategory
import com.example.ui.theme.HeyBuddyTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectServiceScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun bookableServiceIsHandedOnAndComingSoonOneOnlyNoticed() {
        val picked = mutableListOf<ServiceCategory>()
        compose.setContent { HeyBuddyTheme { SelectServiceScreen(onBackClick = {}, onServiceSelected = { picked += it }) } }
        compose.onNodeWithText("Shopping Assistance").performClick()
        // Shopping Assistance opens a notice, closed with OK, instead of calling the callback.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Listening & Talk Companion").performClick()
        compose.waitForIdle()
        // Only the listening service was handed on.
        assertEquals(listOf("listening"), picked.map { it.id })
    }
}
