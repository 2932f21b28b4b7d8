package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.ui.screens.CustomerOnboardingPrefs
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.HeyBuddyThemeController
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServers
import standin.UpdateStandInServer

/** The app as MainActivity starts it, on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private var updates: UpdateStandInServer? = null
    private val standIns = object : ExternalResource() {
        override fun before() {
            Firebase.auth.signOut() // the stand-in's users live for the whole test process
            StandInServers.startAll()
            updates = UpdateStandInServer.start()
        }
        override fun after() { updates?.stop(); StandInServers.stopAll() }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithText(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true)

    @Test
    fun startsOnTheWalkthroughAndFinishingItShowsSignIn() {
        compose.onNodeWithTag("customer_welcome_walkthrough_screen").assertExists()
        compose.onNodeWithText("Skip all").performClick()
        compose.onNodeWithTag("onboarding_auth_screen").assertExists()
        assertTrue(CustomerOnboardingPrefs.hasSeenOnboarding(compose.activity))
    }

    @Test
    fun guestSignInReachesHomeAndSignOutReturnsToSignIn() {
        compose.onNodeWithText("Skip all").performClick()
        compose.onNodeWithText("Explore App First").performClick()
        waitForText("Later")
        compose.onNodeWithText("Later").performClick() // the optional update the stand-in offers
        compose.onNodeWithTag("bottom_nav_profile").performClick()
        compose.onNodeWithText("Replay the welcome walkthrough").performScrollTo().performClick()
        compose.onNodeWithText("Skip all").performClick() // the replayed walkthrough, then back to the profile
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitForIdle()
        assertNull(Firebase.auth.currentUser)
        compose.onNodeWithTag("onboarding_auth_screen").assertExists()
    }

    @Test
    fun choosingAThemeSwitchesItAndReplaysTheSplash() {
        val replays = HeyBuddyThemeController.launchSplashReplayCounter
        compose.onNodeWithTag("appearance_theme_toggle_button").performClick()
        compose.onNodeWithTag("theme_mode_dark_tile").performClick()
        compose.mainClock.autoAdvance = false // the splash finishes by itself after a moment
        compose.mainClock.advanceTimeBy(100)
        assertEquals(AppThemeMode.DARK, HeyBuddyThemeController.themeMode)
        assertTrue(HeyBuddyThemeController.isDarkActive)
        assertEquals(replays + 1, HeyBuddyThemeController.launchSplashReplayCounter)
        compose.onNodeWithTag("app_launch_splash_overlay").assertExists()
        compose.mainClock.autoAdvance = true
        HeyBuddyThemeController.selectThemeMode(compose.activity, AppThemeMode.SYSTEM)
    }
}
