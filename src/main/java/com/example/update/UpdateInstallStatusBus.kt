/*
 * Keeps one app-wide install state that starts as Idle and is exposed to collectors as a read-only
 * StateFlow. handleInstallerStatus turns a PackageInstaller status code into an
 * InstallSessionState, publishes it and returns it. When the system asks for user action, it also
 * launches the confirmation intent. updateState lets other code set the state directly, outside
 * this status mapping.
 */
package com.example.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateInstallStatusBus {
    private val _state = MutableStateFlow<InstallSessionState>(InstallSessionState.Idle)
    /**
     * Read-only view of the backing flow, so collectors cannot write to it. Only the two methods
     * below change the value.
     */
    val state: StateFlow<InstallSessionState> = _state.asStateFlow()

    /**
     * Replaces the current state without checking the previous one, so any state can follow any
     * other.
     */
    fun updateState(newState: InstallSessionState) {
        _state.value = newState
    }

    fun handleInstallerStatus(
        context: Context,
        status: Int,
        sessionId: Int,
        statusMessage: String?,
        versionName: String,
        versionCode: Int,
        confirmationIntent: Intent?
    ): InstallSessionState {
        // Each known status code gets a fixed errorCode and message. For example,
        // STATUS_FAILURE_STORAGE gives Failed with errorCode "STATUS_FAILURE_STORAGE".
        val newState = when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Trigger confirmation UI Activity
                if (confirmationIntent != null) {
                    try {
                        // Starting an activity from a non-Activity context needs
                        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                        confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(confirmationIntent)
                    } catch (e: Exception) {
                        // If the activity can't be started, the state still stays AwaitingUserConfirmation
                    }
                }
                InstallSessionState.AwaitingUserConfirmation(
                    sessionId = sessionId,
                    versionName = versionName,
                    message = "Please confirm the update in the Android system installer dialog."
                )
            }
            PackageInstaller.STATUS_SUCCESS -> {
                InstallSessionState.InstalledSuccessfully(
                    versionName = versionName,
                    versionCode = versionCode,
                    message = "HeyBuddy v$versionName (build $versionCode) installed! Your login, wallet, and bookings are preserved."
                )
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                InstallSessionState.CancelledByUser(
                    sessionId = sessionId,
                    message = "Update installation was cancelled. You can tap 'Install Now' whenever you're ready."
                )
            }
            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                InstallSessionState.Failed(
                    errorCode = "STATUS_FAILURE_CONFLICT",
                    message = "Signing certificate conflict detected. Existing user data is protected; installation aborted."
                )
            }
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                InstallSessionState.Failed(
                    errorCode = "STATUS_FAILURE_INCOMPATIBLE",
                    message = "This APK is incompatible with your device's Android version or CPU architecture."
                )
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                InstallSessionState.Failed(
                    errorCode = "STATUS_FAILURE_STORAGE",
                    message = "Insufficient device storage to complete APK installation."
                )
            }
            else -> {
                // Any other code is built into the errorCode, so a status of 9 gives
                // "STATUS_FAILURE_9". The installer's own message is used when present, otherwise
                // the generic text.
                InstallSessionState.Failed(
                    errorCode = "STATUS_FAILURE_$status",
                    message = statusMessage ?: "Package installation failed (code $status)."
                )
            }
        }
        // The state is published before it is returned, so collectors and the caller get the same
        // value.
        _state.value = newState
        return newState
    }
}
