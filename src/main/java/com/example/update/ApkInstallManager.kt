/*
 * Installs a downloaded update APK once it passes a series of gates, keeping the caller informed
 * along the way. requestApkInstallation checks the manifest for compatibility, then the file
 * checksum, then the unknown-sources permission, and then records migration safety and the install
 * request in UpdatePreferences. It first tries handing the file to the system installer through a
 * FileProvider URI. Only if that launch throws does it stream the APK into a PackageInstaller
 * session, whose commit result is delivered to UpdateInstallReceiver. Each return publishes its
 * InstallSessionState to UpdateInstallStatusBus before returning that same object, and the failure
 * returns also record an error code.
 */
package com.example.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream

class ApkInstallManager(
    private val context: Context,
    private val updatePreferences: UpdatePreferences
) {

    /**
     * Below Android 8.0 there is no per-app check, so true is returned. An exception from the
     * query counts as not allowed, which sends the caller down the settings route instead of
     * crashing.
     */
    fun canRequestPackageInstalls(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return try {
                context.packageManager.canRequestPackageInstalls()
            } catch (e: Exception) {
                false
            }
        }
        return true
    }

    /**
     * On Android 8.0+ this opens the unknown-sources screen scoped to this package; older versions
     * open the general security settings. NEW_TASK is added because the context may not be an
     * Activity.
     */
    fun createManageUnknownAppSourcesIntent(): Intent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent
        } else {
            val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent
        }
    }

    /**
     * The result is true as soon as startActivity returns, which means only that an installer
     * screen was launched, not that installation happened. Any exception, such as an unconfigured
     * authority, a file outside the provider paths or no matching activity, yields false.
     */
    fun installViaFileProvider(apkFile: File): Boolean {
        return try {
            val authority = "${context.packageName}.update.fileprovider"
            val apkUri = FileProvider.getUriForFile(context, authority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Without this grant the receiving installer could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The steps run in a fixed order, and each gate returns early. Preferences are written only
     * after all three gates pass, and the PackageInstaller session is tried only when the
     * FileProvider launch fails.
     */
    fun requestApkInstallation(
        apkFile: File,
        manifest: UpdateManifest,
        installedVersionCode: Int,
        activeUserId: String?,
        forceAllowUnknownSourcesForTest: Boolean = false
    ): InstallSessionState {
        // 1. Verify compatibility gate
        val compatibility = ApkIntegrityVerifier.verifyInstallationCompatibility(
            installedApplicationId = context.packageName,
            installedVersionCode = installedVersionCode,
            manifest = manifest
        )

        if (compatibility is CompatibilityResult.Incompatible) {
            updatePreferences.recordUpdateFailure(compatibility.errorCode)
            val state = InstallSessionState.Failed(compatibility.errorCode, compatibility.reason)
            UpdateInstallStatusBus.updateState(state)
            return state
        }

        // 2. Verify downloaded APK SHA-256 Checksum; a mismatching file is deleted
        val checksumResult = ApkIntegrityVerifier.verifyApkChecksum(apkFile, manifest.sha256)
        if (checksumResult is VerificationResult.Invalid) {
            apkFile.delete()
            updatePreferences.recordUpdateFailure(checksumResult.errorCode)
            val state = InstallSessionState.Failed(checksumResult.errorCode, checksumResult.reason)
            UpdateInstallStatusBus.updateState(state)
            return state
        }

        // 3. Request Android unknown sources authorization if needed (Android 8.0+)
        if (!forceAllowUnknownSourcesForTest && !canRequestPackageInstalls()) {
            val settingsIntent = createManageUnknownAppSourcesIntent()
            val state = InstallSessionState.PermissionRequired(
                explanation = "Android requires permission to install updates directly. Tap 'Allow in Settings' to enable, then return to finish updating.",
                settingsIntent = settingsIntent
            )
            UpdateInstallStatusBus.updateState(state)
            return state
        }

        // 4. Verify database migration safety and record the install request
        updatePreferences.verifyAndCommitDatabaseMigrationSafety(
            installedVersionCode = installedVersionCode,
            targetVersionCode = manifest.versionCode,
            activeUserId = activeUserId
        )
        // Both preference writes happen before either installer path runs, so they stay recorded
        // even if the later installation fails.
        updatePreferences.recordUpdateInstallRequested(manifest.versionCode, activeUserId)

        // 5. Try file provider based installation first
        if (installViaFileProvider(apkFile)) {
            // No PackageInstaller session exists on this path, so 0 fills the sessionId.
            val state = InstallSessionState.AwaitingUserConfirmation(
                sessionId = 0,
                versionName = manifest.latestVersion,
                message = "System installer ready. Tap 'Install' on the Android system screen to update."
            )
            UpdateInstallStatusBus.updateState(state)
            return state
        }

        // 6. Fall back to a PackageInstaller session
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        params.setAppPackageName(context.packageName)
        params.setSize(apkFile.length())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Require explicit user confirmation
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }

        // -1 marks that no session was created yet, so the catch block only abandons a session
        // that actually exists.
        var sessionId = -1

        try {
            sessionId = packageInstaller.createSession(params)
            val preparingState = InstallSessionState.PreparingSession(
                sessionId = sessionId,
                versionName = manifest.latestVersion
            )
            UpdateInstallStatusBus.updateState(preparingState)

            packageInstaller.openSession(sessionId).use { session ->
                // Write the downloaded APK file stream directly into the PackageInstaller session
                session.openWrite("heybuddy_update_${manifest.versionCode}.apk", 0, apkFile.length()).use { outStream ->
                    FileInputStream(apkFile).use { inStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        // Copies the file in chunks of up to 8192 bytes until read returns -1. For
                        // example, a 20,000-byte file is written as 8192, 8192 and then 3616
                        // bytes.
                        while (inStream.read(buffer).also { bytesRead = it } != -1) {
                            outStream.write(buffer, 0, bytesRead)
                        }
                    }
                    // Flushes the written bytes to storage while the stream is still open, before
                    // the session is committed.
                    session.fsync(outStream)
                }

                // Broadcast intent receiving the session commit result
                val intent = Intent(context, UpdateInstallReceiver::class.java).apply {
                    // The receiver can match on this action, and the extras tell it which version
                    // the commit result belongs to.
                    action = "com.aistudio.heybuddy.vxqmkr.ACTION_INSTALL_COMMIT"
                    putExtra("extra_version_name", manifest.latestVersion)
                    putExtra("extra_version_code", manifest.versionCode)
                }

                // From Android 12 a PendingIntent must declare its mutability. It is mutable here
                // so PackageInstaller can add its status extras to the broadcast.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

                // Using sessionId as the request code keeps pending intents for different sessions
                // separate. FLAG_UPDATE_CURRENT refreshes the extras if one with the same code
                // already exists.
                val pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                // commit returns right away; the outcome arrives later through the broadcast to
                // UpdateInstallReceiver.
                session.commit(pendingIntent.intentSender)
            }

            val awaitingState = InstallSessionState.AwaitingUserConfirmation(
                sessionId = sessionId,
                versionName = manifest.latestVersion,
                message = "Android Package Installer ready for HeyBuddy v${manifest.latestVersion}. Confirm installation when prompted."
            )
            UpdateInstallStatusBus.updateState(awaitingState)
            return awaitingState

        } catch (e: Exception) {
            // Abandoning the session drops any partly written APK. Errors from abandonSession are
            // ignored so that the original exception is the one reported.
            if (sessionId != -1) {
                try {
                    packageInstaller.abandonSession(sessionId)
                } catch (ignore: Exception) {}
            }
            updatePreferences.recordUpdateFailure("PACKAGE_INSTALLER_ERROR")
            // If the exception has no message, "unknown error" is used in the reason text.
            val state = InstallSessionState.Failed("PACKAGE_INSTALLER_ERROR", "Could not open Android Package Installer: ${e.message ?: "unknown error"}")
            UpdateInstallStatusBus.updateState(state)
            return state
        }
    }
}
