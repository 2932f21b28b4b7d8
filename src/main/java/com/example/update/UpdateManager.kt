/*
 * Builds the update components and holds them. The download, install and repository objects all
 * share one UpdatePreferences instance. Downloads go to a subdirectory of the app cache.
 */
package com.example.update

import android.content.Context
import java.io.File

/**
 * Facade coordinating the in-app update components.
 */
class UpdateManager(
    val context: Context,
    val preferences: UpdatePreferences = UpdatePreferences(context),
    val checker: UpdateChecker = UpdateChecker()
) {
    /**
     * This lives under cacheDir, so the system may delete downloaded files when storage runs low.
     */
    private val updatesDir = File(context.cacheDir, "heybuddy_updates")
    val downloadManager = ApkDownloadManager(
        updatesDirectory = updatesDir,
        updatePreferences = preferences
    )

    val installManager = ApkInstallManager(
        context = context,
        updatePreferences = preferences
    )

    val repository = UpdateRepository(
        downloadManager = downloadManager,
        preferences = preferences
    )

    val notificationManager = UpdateNotificationManager(context)
}
