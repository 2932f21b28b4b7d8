/*
 * Reads the result extras of a PackageInstaller broadcast and passes them, together with the
 * version extras the sender attached, to UpdateInstallStatusBus in one call.
 */
package com.example.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the PackageInstaller session commit result (ApkInstallManager commits to this receiver)
 * and hands it to UpdateInstallStatusBus.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // API 33 added the typed getParcelableExtra, and older releases only have the deprecated
        // untyped overload. This extra holds the system confirmation screen when the installer
        // needs user action and is null otherwise.
        val confirmationIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
        // Missing extras fall back to STATUS_FAILURE, session id -1, an empty version name and
        // version code 0.
        UpdateInstallStatusBus.handleInstallerStatus(
            context = context,
            status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
            sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
            statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            versionName = intent.getStringExtra("extra_version_name") ?: "",
            versionCode = intent.getIntExtra("extra_version_code", 0),
            confirmationIntent = confirmationIntent
        )
    }
}
