/*
 * Runs MainActivity under Robolectric on a 411x891dp screen and drives its Compose UI through the
 * walkthrough, guest sign-in, profile panels, theme switching and a booking. A rule chain signs
 * out, starts the local servers and sets a granted GPS location before the activity launches, and
 * it stops the servers after each test. Most tests begin with signInAsGuest. waitForText moves the
 * main looper's clock forward while polling, so screens that appear after a delay can load.
 */
package com.example

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import androidx.test.core.app.ApplicationProvider
import com.example.ui.screens.CustomerOnboardingPrefs
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.HeyBuddyThemeController
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServers
import standin.UpdateStandInServer

/** The app as MainActivity starts it, on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest {
    /**
     * This rule launches the activity, so it must run inside standIns for the servers and location
     * to be ready first.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Stays null until before() starts the update server, so after() stops it only if it was
     * started.
     */
    private var updates: UpdateStandInServer? = null
    private val standIns = object : ExternalResource() {
        override fun before() {
            // Signing out here, before the activity exists, keeps a user from an earlier test from
            // carrying into this one.
            Firebase.auth.signOut() // the stand-in's users live for the whole test process
            StandInServers.startAll()
            updates = UpdateStandInServer.start()
            // The phone is in central Bengaluru, where the partners stand-in has its buddies
            val app = ApplicationProvider.getApplicationContext<Application>()
            // With the permission already granted, the app can read the location below without
            // showing a permission prompt.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // The fix has a current timestamp and 8 m accuracy.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.9716; longitude = 77.6070; accuracy = 8f; time = System.currentTimeMillis() }
            )
        }
        // The update server is stopped first, then the others, which reverses the order in
        // before().
        override fun after() { updates?.stop(); StandInServers.stopAll() }
    }
    /**
     * The outer rule's before() runs ahead of the activity launch, and its after() runs only once
     * the activity is gone.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    // Device time passes while waiting, so the home's timed first load completes as on a phone
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        // Each poll advances the looper by 100 ms, so delayed posts run even though the test
        // thread is not sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Searching the unmerged tree finds a text on its own node even when a parent merges its
     * semantics.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithText(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring), useUnmergedTree = true)

    @Test
    fun startsOnTheWalkthroughAndFinishingItShowsSignIn() {
        compose.onNodeWithTag("customer_welcome_walkthrough_screen").assertExists()
        compose.onNodeWithText("Skip all").performClick()
        compose.onNodeWithTag("onboarding_auth_screen").assertExists()
        // The flag must be saved by the skip itself, since this is checked without relaunching.
        assertTrue(CustomerOnboardingPrefs.hasSeenOnboarding(compose.activity))
    }

    private fun signInAsGuest() {
        compose.onNodeWithText("Skip all").performClick()
        compose.onNodeWithText("Explore App First").performClick()
        // The update dialog only shows after an asynchronous check, so the test waits for its
        // button before tapping it.
        waitForText("Later")
        compose.onNodeWithText("Later").performClick() // the optional update the stand-in offers
    }

    @Test
    fun guestSignInReachesHomeAndSignOutReturnsToSignIn() {
        signInAsGuest()
        compose.onNodeWithTag("bottom_nav_profile").performClick()
        compose.onNodeWithText("Replay the welcome walkthrough").performScrollTo().performClick()
        // Skipping the replayed walkthrough must return to the profile, or Sign out would not be
        // found.
        compose.onNodeWithText("Skip all").performClick() // the replayed walkthrough, then back to the profile
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        // Idling first lets the sign-out finish before currentUser is read.
        compose.waitForIdle()
        assertNull(Firebase.auth.currentUser)
        compose.onNodeWithTag("onboarding_auth_screen").assertExists()
    }

    @Test
    @Config(qualifiers = "w1400dp-h900dp")
    fun onAWideScreenTheContentKeepsToItsWidthLimit() {
        signInAsGuest()
        compose.onNodeWithTag("bottom_nav_profile").performClick()
        val width = compose.onNodeWithText("Notification center").getBoundsInRoot().width
        // The measured width goes in as the failure message.
        assertTrue("$width", width <= 920.dp)
    }

    @Test
    fun choosingAThemeSwitchesItAndReplaysTheSplash() {
        // The count is read first so the assertion checks for exactly one more replay.
        val replays = HeyBuddyThemeController.launchSplashReplayCounter
        compose.onNodeWithTag("appearance_theme_toggle_button").performClick()
        compose.onNodeWithTag("theme_mode_dark_tile").performClick()
        // With the clock frozen, the splash stays visible for the assertions below; the 100 ms
        // advance lets the theme change take effect.
        compose.mainClock.autoAdvance = false // the splash finishes by itself after a moment
        compose.mainClock.advanceTimeBy(100)
        assertEquals(AppThemeMode.DARK, HeyBuddyThemeController.themeMode)
        assertTrue(HeyBuddyThemeController.isDarkActive)
        assertEquals(replays + 1, HeyBuddyThemeController.launchSplashReplayCounter)
        compose.onNodeWithTag("app_launch_splash_overlay").assertExists()
        compose.mainClock.autoAdvance = true
        // The theme state is read statically and outlives this test, so it is put back to SYSTEM
        // after auto-advance is restored.
        HeyBuddyThemeController.selectThemeMode(compose.activity, AppThemeMode.SYSTEM)
    }

    @Test
    fun profilePanelsOpenWhatTheirNamesSay() {
        signInAsGuest()
        compose.onNodeWithTag("bottom_nav_profile").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("City").performTextReplacement("Mysuru")
        compose.onNodeWithText("Save").performClick()
        // The profile summary shows the saved city only after the save round trip completes.
        waitForText("Mysuru · Wallet ₹0")
        compose.onNodeWithText("Notification center").performClick()
        compose.onNodeWithText("Notification settings").performClick()
        // nextStartedActivity is the last intent the activity launched, here the system
        // notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        compose.onNodeWithText("Trusted vault").performClick()
        compose.onNodeWithText("Add trusted contact").assertExists()
        compose.onNodeWithText("Data safety").performClick()
        compose.onNodeWithText("On this device", substring = true).assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithTag("bottom_nav_home").performClick()
        // The home header has to show the edited city too.
        waitForText("Mysuru · ", substring = true)
    }

    @Test
    fun aPopularChipListsItsBuddiesAndSelectBooksThroughTheDetails() {
        signInAsGuest()
        // The chip appears once the buddy list has loaded.
        waitForText("Public Venue") // the partners' tags, once the list has come in
        compose.onNodeWithText("Public Venue").performClick()
        compose.onNodeWithText("Choose your buddy").assertExists()
        // Several buddies match, so the first Select button is used.
        compose.onAllNodesWithText("Select").onFirst().performClick()
        compose.onNodeWithText("Booking details").assertExists()
        compose.onNodeWithText("Confirm and book").performClick()
        waitForText("Live tracking")
        // Reaching live tracking must also remove the confirm button from the screen.
        assertTrue(compose.onAllNodesWithText("Confirm and book").fetchSemanticsNodes().isEmpty())
    }
}
