/*
 * Checks the update dialog in two states. With a manifest, it lists release notes and Update
 * starts the download. While install permission is needed, Allow in Settings goes through
 * onUnknownSourceSettingsClick and launches the settings intent held in the state.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.onUnknownSourceSettingsClick
import com.example.ui.theme.HeyBuddyTheme
import com.example.update.InstallSessionState
import com.example.update.UpdateManifest
import com.example.update.UpdateUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateScreensTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun updateDialogStartsTheDownload() {
        val started = mutableListOf<Boolean>()
        val state = UpdateUiState(latestManifest = UpdateManifest(latestVersion = "1.2.1", versionCode = 19, releaseNotes = listOf("Faster booking")))
        compose.setContent {
            HeyBuddyTheme {
                // Only the first lambda is recorded. It receives a Boolean, and Update passes
                // true.
                TelegramStyleUpdateDialog(state, { started += it }, {}, {}, {}, {}, {}, {})
            }
        }
        // Each release note is shown behind a bullet.
        compose.onNodeWithText("• Faster booking").assertExists()
        compose.onNodeWithText("Update").performClick()
        assertEquals(listOf(true), started)
    }

    @Test
    fun waitingForInstallPermissionTheDialogOpensTheSettingsThatGiveIt() {
        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        val state = mutableStateOf(UpdateUiState(installState = InstallSessionState.PermissionRequired("Tap 'Allow in Settings'", settings)))
        // Captured during composition so the click handler can pass it to
        // onUnknownSourceSettingsClick.
        lateinit var context: Context
        compose.setContent {
            context = LocalContext.current
            HeyBuddyTheme {
                TelegramStyleUpdateDialog(state.value, {}, {}, {}, {}, {}, {}, {}, onAllowInSettingsClick = { onUnknownSourceSettingsClick(context, state) })
            }
        }
        compose.onNodeWithText("Allow in Settings").performClick()
        // Robolectric records started activities. Only the action of the next one is compared with
        // the settings intent.
        assertEquals(settings.action, shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.action)
    }
}
