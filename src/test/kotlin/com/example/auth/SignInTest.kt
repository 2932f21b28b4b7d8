package com.example.auth

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.NoCredentialException
import androidx.test.core.app.ApplicationProvider
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.lang.reflect.Proxy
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

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(Dispatchers.IO)

    @After fun signOutAll() = Firebase.auth.signOut()

    private fun waitUntil(done: () -> Boolean) {
        repeat(400) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        throw AssertionError("not reached")
    }

    /** A Credential Manager whose account picker hands back a Google ID token for the given claims (none: no account). */
    private fun googleAccount(claims: String?): CredentialManager {
        val b64 = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        val token = b64("""{"alg":"RS256"}""") + "." + b64(claims.orEmpty()) + ".sig"
        val credential = GoogleIdTokenCredential.Builder().setId("asha@example.com").setIdToken(token).build()
            .takeIf { claims != null }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CredentialManager::class.java)) { _, method, args ->
            when (method.name) {
                "getCredential" -> credential?.let { GetCredentialResponse(it) } ?: run {
                    // A suspend call fails through its continuation (a proxy can't throw a checked exception).
                    @Suppress("UNCHECKED_CAST")
                    (args.last() as kotlin.coroutines.Continuation<Any?>).resumeWith(Result.failure(NoCredentialException()))
                    kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
                }
                "clearCredentialState" -> Unit
                else -> throw UnsupportedOperationException(method.name)
            }
        } as CredentialManager
    }

    @Test
    fun googleSignInExchangesTheIdTokenForTheTokensUserAndSignOutLeaves() {
        var signedIn = false
        onGoogleSignInClicked(app, googleAccount("""{"sub":"g-42","name":"Asha Rao","email":"asha@example.com"}"""),
            onSuccess = { signedIn = true }, onFailure = {}, coroutineScope = scope, onNoCredential = {})
        waitUntil { signedIn }
        val user = Firebase.auth.currentUser!!
        assertEquals(listOf("Asha Rao", "asha@example.com", false), listOf(user.displayName, user.email, user.isAnonymous))

        signOut(googleAccount("{}"), scope)
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun withNoGoogleAccountTheButtonReportsNoCredentialAndAutoSignInStaysSilent() {
        var noCredential = false
        var failed = false
        val none = googleAccount(null)
        onGoogleSignInClicked(app, none, onSuccess = {}, onFailure = { failed = true }, coroutineScope = scope, onNoCredential = { noCredential = true })
        waitUntil { noCredential }
        var autoFailed = false
        attemptAutoSignIn(app, none, onSuccess = {}, onFailure = { autoFailed = true }, coroutineScope = scope)
        waitUntil { autoFailed }
        assertFalse(failed)
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun guestSignInIsAnonymousAndTheAuthStateFlowFollowsIt() {
        val seen = mutableListOf<Boolean>()
        val listening = scope.launch { authStateFlow(Firebase.auth).collect { seen += it != null } }
        waitUntil { seen.isNotEmpty() }
        var ok = false
        onGuestExploreClicked(onSuccess = { ok = true }, onFailure = {}, coroutineScope = scope)
        waitUntil { ok && seen.lastOrNull() == true }
        assertTrue(Firebase.auth.currentUser!!.isAnonymous)
        assertEquals(false, seen.first())
        listening.cancel()
    }
}
