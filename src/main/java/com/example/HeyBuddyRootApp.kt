/*
 * Picks the root screen from two pieces of state: whether onboarding has been seen, and the
 * Firebase user. The user comes from an auth state flow, and onboarding state starts from stored
 * prefs. Local callbacks change that state or the shared theme controller. Each signed-in user
 * gets their own ViewModels. The launch splash and appearance sheet are drawn over whichever
 * screen is chosen.
 */
package com.example

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.auth.authStateFlow
import com.example.ui.components.HeyBuddyAppLaunchSplashOverlay
import com.example.ui.components.ZomatoStyleAppearanceBottomSheet
import com.example.ui.screens.CustomerOnboardingPrefs
import com.example.ui.screens.CustomerWelcomeWalkthroughScreen
import com.example.ui.screens.OnboardingAuthScreen
import com.example.ui.theme.HeyBuddyThemeController
import com.example.update.UpdateViewModel
import com.example.viewmodel.CustomerViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.flowOf

/**
 * Root composable: shows the welcome walkthrough until it has been seen, then the sign-in screen
 * while no user is signed in, then the customer app for the signed-in user.
 * FirebaseAuth init failures are logged and treated as signed out.
 */
@Composable
fun HeyBuddyRootApp() {
    val context = LocalContext.current
    // Remembered so auth is resolved once per composition lifetime. A thrown exception yields
    // null, and everything below then treats the user as signed out.
    val auth = remember {
        try {
            Firebase.auth
        } catch (e: Exception) {
            Log.e("HeyBuddyRootApp", "FirebaseAuth init error: ${e.message}", e)
            null
        }
    }
    // With no auth, flowOf(null) emits a single null, so the sign-in screen stays visible.
    val authFlow = remember(auth) {
        auth?.let { firebaseAuth ->
            authStateFlow(firebaseAuth)
        } ?: flowOf(null)
    }
    // Seeding with currentUser lets the first frame show an already signed-in user instead of
    // waiting for the flow's first emission.
    val user = authFlow.collectAsStateWithLifecycle(initialValue = auth?.currentUser).value

    // Prefs are read only once, at first composition. After that, both callbacks below flip only
    // this in-memory flag.
    val onboardingSeen = remember { mutableStateOf(CustomerOnboardingPrefs.hasSeenOnboarding(context)) }
    fun readSeenOnboarding(): Boolean = onboardingSeen.value
    fun onWalkthroughFinished() {
        onboardingSeen.value = true
    }

    fun onSkipOnboarding() {
        onboardingSeen.value = true
        // Skipping from the sign-in screen marks onboarding seen, then passes the context to this
        // call.
        com.example.ui.state.FreshInstallFirebaseExit.ensureSignedOutForFreshInstall(context)
    }

    // The launch splash is shown again whenever the theme controller bumps its replay counter.
    val launchReplayTick = HeyBuddyThemeController.launchSplashReplayCounter
    val launchSplashVisible = remember { mutableStateOf(false) }
    fun readLaunchSplashVisible(): Boolean = launchSplashVisible.value
    fun writeLaunchSplashVisible(v: Boolean) { launchSplashVisible.value = v }

    // Restarts whenever the tick changes. The initial tick of 0 shows nothing, while a move from 0
    // to 1 shows the splash. This effect never hides it; only onLaunchSplashFinished does.
    LaunchedEffect(launchReplayTick) {
        if (launchReplayTick > 0) writeLaunchSplashVisible(true)
    }

    fun onLaunchSplashFinished() {
        writeLaunchSplashVisible(false)
    }
    fun onAppearanceDismiss() {
        HeyBuddyThemeController.showAppearanceSheet = false
    }
    fun onAppearanceSelected() {
        HeyBuddyThemeController.replayLaunchAnimation()
    }

    // Screen by onboarding and sign-in state, with the launch splash and appearance sheet drawn on top.
    Box(modifier = Modifier.fillMaxSize()) {
        when {
            !readSeenOnboarding() -> {
                CustomerWelcomeWalkthroughScreen(
                    onFinished = { onWalkthroughFinished() }
                )
            }
            // onAuthSuccess does nothing here; leaving this screen depends on user becoming
            // non-null on a later recomposition.
            user == null -> OnboardingAuthScreen(
                onAuthSuccess = { },
                onSkip = { onSkipOnboarding() }
            )
            else -> {
                val uid = user.uid
                // Keying on uid discards the composed subtree when the account changes, so no
                // state carries over between users.
                key(uid) {
                    val customerViewModel: CustomerViewModel =
                        viewModel(
                            key = uid,
                            factory = viewModelFactory {
                                // Here `this` is the CreationExtras passed to the initializer.
                                initializer { createCustomerViewModel(uid, user, this) }
                            }
                        )
                    // The "update_" prefix keeps this key distinct from the customer ViewModel's
                    // bare uid key in the same store.
                    val updateViewModel: UpdateViewModel =
                        viewModel(
                            key = "update_$uid",
                            factory = viewModelFactory {
                                initializer { createUpdateViewModel(uid, this) }
                            }
                        )
                    AuthenticatedCustomerApp(customerViewModel, updateViewModel)
                }
            }
        }
        // Keying on the tick recreates the overlay on each replay, so any state remembered inside
        // it starts fresh.
        key(launchReplayTick) {
            HeyBuddyAppLaunchSplashOverlay(
                visible = readLaunchSplashVisible(),
                selectedCity = "Live Location",
                onFinished = { onLaunchSplashFinished() }
            )
        }

        // Drawn last in the Box, so the sheet sits above both the screen and the splash.
        if (HeyBuddyThemeController.showAppearanceSheet) {
            ZomatoStyleAppearanceBottomSheet(
                onDismiss = { onAppearanceDismiss() },
                onAction = { onAppearanceSelected() }
            )
        }
    }
}
