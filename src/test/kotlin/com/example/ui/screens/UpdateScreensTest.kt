package com.example.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.ui.theme.HeyBuddyTheme
import com.example.update.UpdateManifest
import com.example.update.UpdateUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateScreensTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun updateDialogStartsTheDownload() {
        val started = mutableListOf<Boolean>()
        val state = UpdateUiState(latestManifest = UpdateManifest(latestVersion = "1.2.1", versionCode = 19, releaseNotes = listOf("Faster booking")))
        compose.setContent {
            HeyBuddyTheme {
                TelegramStyleUpdateDialog(state, { started += it }, {}, {}, {}, {}, {}, {})
            }
        }
        compose.onNodeWithText("• Faster booking").assertExists()
        compose.onNodeWithText("Update").performClick()
        assertEquals(listOf(true), started)
    }
}
