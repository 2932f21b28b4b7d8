/*
 * Models a verification outcome: success, or a failure carrying an error code and reason.
 */
package com.example.update

sealed class VerificationResult {
    data object Verified : VerificationResult()
    data class Invalid(
        val errorCode: String,
        val reason: String
    ) : VerificationResult()

    val isVerified: Boolean get() = this is Verified
}
