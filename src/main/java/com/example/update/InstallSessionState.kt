/*
 * Models each stage of an install session as one closed set of states, so a `when` over it must
 * handle every case. Three states carry the session id, Failed carries an error code instead, and
 * PermissionRequired carries an Intent.
 */
package com.example.update

import android.content.Intent

sealed class InstallSessionState {
    /**
     * A data object has exactly one instance and prints as "Idle", so it needs no fields.
     */
    data object Idle : InstallSessionState()
    data class PreparingSession(val sessionId: Int, val versionName: String) : InstallSessionState()
    data class AwaitingUserConfirmation(
        val sessionId: Int,
        val versionName: String,
        val message: String
    ) : InstallSessionState()

    data class InstalledSuccessfully(
        val versionName: String,
        val versionCode: Int,
        val message: String
    ) : InstallSessionState()

    data class CancelledByUser(
        val sessionId: Int,
        val message: String
    ) : InstallSessionState()

    data class Failed(
        val errorCode: String,
        val message: String
    ) : InstallSessionState()

    /**
     * Holds the Intent itself, so a caller can launch the matching settings screen directly.
     */
    data class PermissionRequired(
        val explanation: String,
        val settingsIntent: Intent
    ) : InstallSessionState()
}
