/*
 * These tests drive the app's sign-in functions against ShadowCredentialManager and Firebase Auth.
 * Each app call runs on an IO scope and reports back through callbacks that set local variables,
 * and waitUntil polls those variables while turning the main looper. The shadow's companion
 * fields, account and authorized, hold the device's account state across calls and across tests,
 * so each Google test sets them first. Firebase's own sign-in state is cleared after every test.
 */
package com.example.auth

import android.app.Application
import android.os.Looper
import androidx.credentials.CredentialManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in through the app's own code against the device's credential service (ShadowCredentialManager). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class SignInTest {
    /**
     * The Robolectric application, used both as the context for the app's calls and to build the
     * credential client.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The app's sign-in code launches its work in this scope, so its callbacks run off the test
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The androidx client, whose requests reach the platform CredentialManager that the shadow
     * replaces.
     */
    private val credentials = CredentialManager.create(app)

    /**
     * Without this, a user signed in by one test would still be signed in when the next test
     * starts, and the auth-state test expects its first emission to be signed out.
     */
    @After fun signOutAll() = Firebase.auth.signOut()

    private fun waitUntil(done: () -> Boolean) {
        // Each round checks the condition, runs whatever is posted to the main looper, then sleeps
        // 5 ms. That gives at least about 10 s of waiting in total before the test fails with "not
        // reached".
        repeat(2000) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        throw AssertionError("not reached")
    }

    /** Auto sign-in's outcome: true signed in, false skipped. */
    private fun autoSignIn(): Boolean {
        // Stays null until one of the two callbacks fires, so the wait below can tell "no answer
        // yet" apart from "skipped". The !! after the wait cannot throw.
        var outcome: Boolean? = null
        attemptAutoSignIn(app, credentials, onSuccess = { outcome = true }, onFailure = { outcome = false }, coroutineScope = scope)
        waitUntil { outcome != null }
        return outcome!!
    }

    @Test
    fun googleSignInSignsInTheDevicesAccountWhichAutoSignInFindsUntilSignOut() {
        // The shadow reads this as "Name <email>", which gives the display name and email that are
        // asserted below.
        ShadowCredentialManager.account = "Asha Rao <asha@example.com>"
        // With authorized false, the shadow leaves a silent (authorized-only) request unanswered,
        // so auto sign-in must be skipped.
        ShadowCredentialManager.authorized = false
        assertFalse(autoSignIn())
        var signedIn = false
        // An interactive request gets the account from the shadow and also sets authorized to
        // true, which makes later silent requests succeed.
        onGoogleSignInClicked(app, credentials, onSuccess = { signedIn = true }, onFailure = {}, coroutineScope = scope, onNoCredential = {})
        waitUntil { signedIn }
        val user = Firebase.auth.currentUser!!
        assertEquals(listOf("Asha Rao", "asha@example.com", false), listOf(user.displayName, user.email, user.isAnonymous))
        // Signing out of Firebase alone leaves the shadow's credential state in place, so the next
        // auto sign-in still finds the account.
        Firebase.auth.signOut()
        assertTrue(autoSignIn())

        // The app's sign-out clears the credential state through the shadow, which sets authorized
        // back to false. The wait below blocks until that has happened, and only then can auto
        // sign-in be expected to fail again.
        signOut(credentials, scope)
        waitUntil { !ShadowCredentialManager.authorized }
        assertNull(Firebase.auth.currentUser)
        assertFalse(autoSignIn())
    }

    @Test
    fun withNoGoogleAccountTheButtonReportsNoCredential() {
        // With no account, the shadow answers every request with TYPE_NO_CREDENTIAL.
        ShadowCredentialManager.account = null
        var noCredential = false
        var failed = false
        // That error must reach onNoCredential and not the general onFailure path, which the
        // assertFalse(failed) below checks.
        onGoogleSignInClicked(app, credentials, onSuccess = {}, onFailure = { failed = true }, coroutineScope = scope, onNoCredential = { noCredential = true })
        waitUntil { noCredential }
        assertFalse(failed)
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun guestSignInIsAnonymousAndTheAuthStateFlowFollowsIt() {
        val seen = mutableListOf<Boolean>()
        // Records, for each emission, whether a user is signed in.
        val listening = scope.launch { authStateFlow(Firebase.auth).collect { seen += it != null } }
        // Wait for the first emission before signing in, so that the value asserted at the end is
        // the signed-out starting state.
        waitUntil { seen.isNotEmpty() }
        var ok = false
        onGuestExploreClicked(onSuccess = { ok = true }, onFailure = {}, coroutineScope = scope)
        // Wait for both the success callback and the flow reporting a signed-in user, because
        // either one may arrive first.
        waitUntil { ok && seen.lastOrNull() == true }
        assertTrue(Firebase.auth.currentUser!!.isAnonymous)
        assertEquals(false, seen.first())
        // Stop the collector so it does not outlive the test in the shared IO scope.
        listening.cancel()
    }
}
