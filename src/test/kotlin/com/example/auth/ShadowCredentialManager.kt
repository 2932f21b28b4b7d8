package com.example.auth

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's credential service (Robolectric has one that never answers): Google's account picker hands
 * out [account] ("Name <email>") as a Google ID token whose unsigned claims carry sub, name and email; with
 * none it reports no credential. A request for authorized accounts only (silent sign-in) is answered only
 * once the account has been handed out and its credential state not cleared since (sign-out clears it).
 */
@Implements(android.credentials.CredentialManager::class)
class ShadowCredentialManager {
    companion object {
        @JvmStatic var account: String? = null
        @JvmStatic var authorized = false
    }

    @Implementation
    protected fun getCredential(
        context: Context?, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val silent = request.credentialOptions.any { it.credentialRetrievalData.getBoolean(FILTER_BY_AUTHORIZED) }
        val given = account?.takeIf { !silent || authorized }
        if (given == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account")) }
            return
        }
        val name = given.substringBefore('<').trim()
        val email = given.substringAfter('<').substringBefore('>').trim()
        val b64 = { s: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray()) }
        val claims = """{"sub":"google-$email","name":"$name","email":"$email"}"""
        val token = b64("""{"alg":"none"}""") + "." + b64(claims) + ".sig"
        val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build().data
        authorized = true
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
        }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest?, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        authorized = false
        executor.execute { callback.onResult(null) }
    }
}

private const val FILTER_BY_AUTHORIZED = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS"
