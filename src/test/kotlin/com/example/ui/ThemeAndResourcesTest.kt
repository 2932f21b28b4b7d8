/*
 * Composes the app theme around a string resource, a service icon and themed text under
 * Robolectric. It then checks the resolved title, the primary colour and the state of the shared
 * theme controller.
 */
package com.example.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.R
import com.example.ui.components.ClaymorphicService3DIcon
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.HeyBuddyTheme
import com.example.ui.theme.HeyBuddyThemeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeAndResourcesTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun themeComposesWithFontsAndStringResources() {
        var primaryIsAmber = false
        compose.setContent {
            HeyBuddyTheme {
                val title = LocalContext.current.getString(R.string.select_service_title)
                // Compares packed colour values. primaryIsAmber is written during composition and
                // read after setContent returns.
                primaryIsAmber = MaterialTheme.colorScheme.primary.value == androidx.compose.ui.graphics.Color(0xFFF59E0B).value
                ClaymorphicService3DIcon(serviceId = "companion")
                Text(title, style = MaterialTheme.typography.titleLarge)
            }
        }
        compose.onNodeWithText("Select a service").assertExists()
        // The amber primary is required only when the controller's mode is LIGHT.
        assertTrue(primaryIsAmber || HeyBuddyThemeController.themeMode != AppThemeMode.LIGHT)
        // HeyBuddyThemeController is a global object, so isDarkActive is read only after the theme
        // has composed.
        assertEquals(false, HeyBuddyThemeController.isDarkActive)
    }
}
