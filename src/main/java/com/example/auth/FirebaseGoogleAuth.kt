package com.example.auth

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
import com.example.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.cancellation.CancellationException

private const val TAG = "HeyBuddyAuth"

/** The signed-in user now and after every sign-in, sign-out or account switch. */
fun authStateFlow(auth: FirebaseAuth): Flow<FirebaseUser?> = callbackFlow {
    val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
    auth.addAuthStateListener(listener)
    awaitClose { auth.removeAuthStateListener(listener) }
}

/**
 * Asks Credential Manager for a Google ID token (for the web client id of the Firebase project) and
 * exchanges it for a Firebase session.
 */
private suspend fun signInWithGoogle(context: Context, credentialManager: CredentialManager, authorizedAccountsOnly: Boolean) {
    val option = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(authorizedAccountsOnly)
        .setAutoSelectEnabled(authorizedAccountsOnly)
        .setServerClientId(context.getString(R.string.default_web_client_id))
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val credential = credentialManager.getCredential(context, request).credential
    check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
        "Unexpected credential type ${credential.type}"
    }
    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
    Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
}

/** Silent sign-in with an account that already used the app; any failure stays silent. */
fun attemptAutoSignIn(
    context: Context,
    credentialManager: CredentialManager,
    onSuccess: () -> Unit,
    onFailure: () -> Unit,
    coroutineScope: CoroutineScope
) {
    coroutineScope.launch {
        try {
            signInWithGoogle(context, credentialManager, authorizedAccountsOnly = true)
            onSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.i(TAG, "Auto sign-in skipped: ${e.message}")
            onFailure()
        }
    }
}

/** "Continue with Google": any Google account on the device; none at all calls [onNoCredential]. */
fun onGoogleSignInClicked(
    context: Context,
    credentialManager: CredentialManager,
    onSuccess: () -> Unit,
    onFailure: () -> Unit,
    coroutineScope: CoroutineScope,
    onNoCredential: () -> Unit
) {
    coroutineScope.launch {
        try {
            signInWithGoogle(context, credentialManager, authorizedAccountsOnly = false)
            onSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: NoCredentialException) {
            onNoCredential()
        } catch (e: Exception) {
            Log.w(TAG, "Google sign-in failed: ${e.message}", e)
            onFailure()
        }
    }
}

/** "Explore App First": an anonymous Firebase session. */
fun onGuestExploreClicked(onSuccess: () -> Unit, onFailure: () -> Unit, coroutineScope: CoroutineScope) {
    coroutineScope.launch {
        try {
            Firebase.auth.signInAnonymously().await()
            onSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Guest sign-in failed: ${e.message}", e)
            onFailure()
        }
    }
}

/** Leaves Firebase and clears the Credential Manager state, so auto sign-in does not bring the account back. */
fun signOut(credentialManager: CredentialManager, scope: CoroutineScope) {
    Firebase.auth.signOut()
    scope.launch {
        runCatching { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
    }
}
