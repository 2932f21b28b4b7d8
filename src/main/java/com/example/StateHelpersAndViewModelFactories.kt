/*
 * Small helpers read and write Compose state holders that callers own and pass in, so the state
 * itself stays with the caller. Two factories build view models from CreationExtras, and both need
 * the Application stored under APPLICATION_KEY. Theme helpers work on the shared
 * HeyBuddyThemeController object instead of on passed-in state.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.example.data.repository.HeyBuddyRepository
import com.example.ui.screens.CustomerOnboardingPrefs
import com.example.ui.theme.HeyBuddyThemeController
import com.example.update.UpdateManager
import com.example.update.UpdateUiState
import com.example.viewmodel.BookingDraftState
import com.example.update.UpdateViewModel
import com.example.viewmodel.CustomerViewModel
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore

// Onboarding flag helpers
private fun getOnboardingFlag(state: MutableState<Boolean>) = state.value
private fun setOnboardingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Appearance sheet flag helpers
private fun getAppearanceFlag(state: MutableState<Boolean>) = state.value
private fun setAppearanceFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Location dialog and attempt-count helpers
internal fun setLocationDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Reads intValue, the primitive accessor of MutableIntState, so the count is never boxed.
 */
internal fun locationAttempts(state: MutableIntState) = state.intValue
internal fun setLocationAttempts(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Location-sheet flag setter, and draft and update state readers
internal fun setSelectLocationSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readBookingDraft(state: State<BookingDraftState>) = state.value
internal fun updateUiState(state: State<UpdateUiState>) = state.value

fun startOnboarding(state: MutableState<Boolean>) {
    setOnboardingFlag(state, true)
}

fun noOpDismiss() { }

/**
 * The stored onboarding progress is reset first; the flag is only in-memory Compose state, so the
 * prefs reset is the part that persists.
 */
fun resetOnboardingAndHide(context: Context, state: MutableState<Boolean>) {
    CustomerOnboardingPrefs.resetOnboarding(context)
    setOnboardingFlag(state, false)
}

fun createCustomerViewModel(
    uid: String,
    user: FirebaseUser,
    extras: CreationExtras
): CustomerViewModel {
    // If the factory runs without the Application extra, checkNotNull throws IllegalStateException
    // with this message.
    val app = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
        "APPLICATION_KEY missing from CreationExtras"
    }
    // The database id comes from string resources, and getInstance(dbId) opens that named
    // Firestore database instead of the default one.
    val dbId = app.getString(R.string.firestore_database_id)
    val firestoreInstance = FirebaseFirestore.getInstance(dbId)
    val repository = HeyBuddyRepository(firestoreInstance)
    // A missing display name falls back to the fixed label and a missing email to an empty string,
    // so CustomerViewModel always gets non-null strings.
    val name = user.displayName ?: "HeyBuddy Member"
    val email = user.email ?: ""
    return CustomerViewModel(repository, uid, name, email)
}

fun createUpdateViewModel(
    uid: String,
    extras: CreationExtras
): UpdateViewModel {
    val app = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
        "APPLICATION_KEY missing from CreationExtras"
    }
    val manager = UpdateManager(app)
    // The uid is checked when the view model calls the lambda, not here.
    return UpdateViewModel(manager) { activeUserIdOrNull(uid) }
}

fun hideAppearanceSheet(state: MutableState<Boolean>) {
    setAppearanceFlag(state, false)
}

/**
 * Unlike hideAppearanceSheet, this clears the global controller property, not a flag the caller
 * passed in.
 */
fun dismissAppearanceSheet() {
    HeyBuddyThemeController.showAppearanceSheet = false
}

fun replayThemeLaunchAnimation() {
    HeyBuddyThemeController.replayLaunchAnimation()
}

// The update view model's active-user provider: the signed-in uid that createUpdateViewModel is given.
fun activeUserIdOrNull(uid: String): String? = uid.takeIf { it.isNotBlank() }
