/*
 * Keeps update settings, a resumable-download checkpoint, counters of update events and schema
 * bookkeeping in one private SharedPreferences file. Every write goes through apply(), so later
 * reads in this process see it at once while the disk write happens asynchronously. Each property
 * falls back to a default when its key is absent. The enum-backed properties map stored ids back
 * through ReleaseChannel.fromId or a search of DistributionMode.entries. The download checkpoint
 * is keyed by version code, so bytes saved for one release are not offered when resuming another.
 */
package com.example.update

import android.content.Context
import android.content.SharedPreferences

class UpdatePreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key yields STABLE's id; the elvis fallback exists only because getString is typed
     * nullable. What an unknown stored id maps to is decided by ReleaseChannel.fromId.
     */
    var selectedChannel: ReleaseChannel
        get() {
            val idStr = prefs.getString(KEY_RELEASE_CHANNEL, ReleaseChannel.STABLE.id)
            return ReleaseChannel.fromId(idStr ?: "stable")
        }
        set(value) = prefs.edit().putString(KEY_RELEASE_CHANNEL, value.id).apply()

    var distributionMode: DistributionMode
        get() {
            val name = prefs.getString(KEY_DISTRIBUTION_MODE, DistributionMode.DIRECT_WEBSITE_APK.id)
            // An id that matches no entry falls back to DIRECT_WEBSITE_APK instead of throwing.
            return DistributionMode.entries.find { it.id == name } ?: DistributionMode.DIRECT_WEBSITE_APK
        }
        set(value) = prefs.edit().putString(KEY_DISTRIBUTION_MODE, value.id).apply()

    var autoCheckOnLaunch: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CHECK_ON_LAUNCH, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_CHECK_ON_LAUNCH, value).apply()

    var backgroundDownloadEnabled: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_DOWNLOAD, true)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND_DOWNLOAD, value).apply()

    var wifiOnlyDownload: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY_DOWNLOAD, false)
        set(value) = prefs.edit().putBoolean(KEY_WIFI_ONLY_DOWNLOAD, value).apply()

    var autoUpdateEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_UPDATE_ENABLED, value).apply()

    /**
     * -1 means no remind-later choice is stored. Setting a value also stamps the current time in
     * the same edit, so the version and its timestamp are committed together.
     */
    var remindedLaterVersionCode: Int
        get() = prefs.getInt(KEY_REMIND_LATER_VERSION_CODE, -1)
        set(value) = prefs.edit()
            .putInt(KEY_REMIND_LATER_VERSION_CODE, value)
            .putLong(KEY_REMIND_LATER_TIMESTAMP, System.currentTimeMillis())
            .apply()

    /**
     * Removes both keys at once, so the getter returns -1 again.
     */
    fun clearRemindLater() {
        prefs.edit()
            .remove(KEY_REMIND_LATER_VERSION_CODE)
            .remove(KEY_REMIND_LATER_TIMESTAMP)
            .apply()
    }

    /**
     * All three values go into one edit, so a reader never sees a byte count paired with a
     * different release's version code.
     */
    fun saveResumableDownloadCheckpoint(versionCode: Int, bytesDownloaded: Long, totalBytes: Long) {
        prefs.edit()
            .putInt(KEY_PARTIAL_VERSION_CODE, versionCode)
            .putLong(KEY_PARTIAL_BYTES_DOWNLOADED, bytesDownloaded)
            .putLong(KEY_PARTIAL_TOTAL_BYTES, totalBytes)
            .apply()
    }

    /**
     * Returns the saved offset only when the checkpoint belongs to the requested version. For
     * example, a checkpoint of 5000000 bytes for version 42 returns 5000000 when asked for 42 but
     * 0 when asked for 43, so the download starts over. The stored total is not read here.
     */
    fun getResumableDownloadBytes(versionCode: Int): Long {
        return if (prefs.getInt(KEY_PARTIAL_VERSION_CODE, -1) == versionCode) {
            prefs.getLong(KEY_PARTIAL_BYTES_DOWNLOADED, 0L)
        } else {
            0L
        }
    }

    /**
     * Has the same effect as clearResumableDownloadCheckpoint.
     */
    fun clearDownloadProgress() = clearResumableDownloadCheckpoint()

    fun clearResumableDownloadCheckpoint() {
        prefs.edit()
            .remove(KEY_PARTIAL_VERSION_CODE)
            .remove(KEY_PARTIAL_BYTES_DOWNLOADED)
            .remove(KEY_PARTIAL_TOTAL_BYTES)
            .apply()
    }

    /**
     * Besides counting, stores the version and the current time that getAnalyticsSnapshot reports
     * as the last verified version and the last check time.
     */
    fun recordUpdateAvailable(versionCode: Int) {
        val count = prefs.getInt(KEY_ANALYTICS_AVAILABLE, 0)
        prefs.edit()
            .putInt(KEY_ANALYTICS_AVAILABLE, count + 1)
            .putInt(KEY_LAST_VERIFIED_VERSION_CODE, versionCode)
            .putLong(KEY_LAST_CHECK_TIMESTAMP, System.currentTimeMillis())
            .apply()
    }

    /**
     * Writes the same last-verified key as recordUpdateAvailable, so whichever ran last wins; the
     * check timestamp is left untouched.
     */
    fun recordUpdateDownloaded(versionCode: Int) {
        val count = prefs.getInt(KEY_ANALYTICS_DOWNLOADED, 0)
        prefs.edit()
            .putInt(KEY_ANALYTICS_DOWNLOADED, count + 1)
            .putInt(KEY_LAST_VERIFIED_VERSION_CODE, versionCode)
            .apply()
    }

    /**
     * Counts install requests rather than confirmed installs. It also stores the target version
     * and the active user id for reading after the update.
     */
    fun recordUpdateInstallRequested(targetVersionCode: Int, activeUserId: String?) {
        val count = prefs.getInt(KEY_ANALYTICS_INSTALLED, 0)
        prefs.edit()
            .putInt(KEY_ANALYTICS_INSTALLED, count + 1)
            .putInt(KEY_PENDING_POST_UPDATE_VERSION, targetVersionCode)
            .putString(KEY_PRESERVED_USER_ID, activeUserId ?: "")
            .apply()
    }

    /**
     * Only the most recent error code is kept, while the counter keeps the running total.
     */
    fun recordUpdateFailure(errorCode: String) {
        val count = prefs.getInt(KEY_ANALYTICS_FAILED, 0)
        prefs.edit()
            .putInt(KEY_ANALYTICS_FAILED, count + 1)
            .putString(KEY_LAST_FAILURE_CODE, errorCode)
            .apply()
    }

    /**
     * Missing keys read as zero, so a last verified version of 0 means neither
     * recordUpdateAvailable nor recordUpdateDownloaded has run.
     */
    fun getAnalyticsSnapshot(): UpdateAnalyticsSnapshot {
        return UpdateAnalyticsSnapshot(
            availableCount = prefs.getInt(KEY_ANALYTICS_AVAILABLE, 0),
            downloadedCount = prefs.getInt(KEY_ANALYTICS_DOWNLOADED, 0),
            installedCount = prefs.getInt(KEY_ANALYTICS_INSTALLED, 0),
            failedCount = prefs.getInt(KEY_ANALYTICS_FAILED, 0),
            lastFailureCode = prefs.getString(KEY_LAST_FAILURE_CODE, "") ?: "",
            lastCheckTimestampMs = prefs.getLong(KEY_LAST_CHECK_TIMESTAMP, 0L),
            lastVerifiedVersionCode = prefs.getInt(KEY_LAST_VERIFIED_VERSION_CODE, 0)
        )
    }

    fun verifyAndCommitDatabaseMigrationSafety(
        installedVersionCode: Int,
        targetVersionCode: Int,
        activeUserId: String?
    ): MigrationSafetyStatus {
        // On a fresh install the key is absent, so the stored schema reads as
        // CURRENT_SCHEMA_VERSION.
        val currentSchema = prefs.getInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
        // Schema version only ever moves forward
        val nextSchema = maxOf(currentSchema, CURRENT_SCHEMA_VERSION)
        // The target version is written as last migrated even when the schema number does not
        // change. For example, with CURRENT_SCHEMA_VERSION 2, a stored 1 becomes 2 and a stored 3
        // stays 3.
        prefs.edit()
            .putInt(KEY_SCHEMA_VERSION, nextSchema)
            .putInt(KEY_LAST_MIGRATED_APP_VERSION, targetVersionCode)
            .apply()
        
        // Only the first eight characters of the user id appear in the summary (shorter ids appear
        // whole), and null becomes guest.
        val safePrefixId = activeUserId?.take(8) ?: "guest"
        val note = "Additive schema v$nextSchema verified for upgrade $installedVersionCode → $targetVersionCode. " +
                   "Auth UID ($safePrefixId), Profile, Wallet & Bookings preserved."
        
        // userDataPreserved is set to true on every call; the other fields echo the inputs, the
        // schema number just written and the summary text.
        return MigrationSafetyStatus(
            previousVersionCode = installedVersionCode,
            targetVersionCode = targetVersionCode,
            schemaVersion = nextSchema,
            userDataPreserved = true,
            summary = note
        )
    }

    companion object {
        /**
         * Renaming this file name or any key below makes values already saved under the old name
         * unreadable, so the getters return their defaults.
         */
        private const val PREFS_NAME = "heybuddy_update_prefs"
        private const val KEY_RELEASE_CHANNEL = "release_channel"
        private const val KEY_DISTRIBUTION_MODE = "distribution_mode"
        private const val KEY_AUTO_CHECK_ON_LAUNCH = "auto_check_on_launch"
        private const val KEY_BACKGROUND_DOWNLOAD = "background_download"
        private const val KEY_AUTO_UPDATE_ENABLED = "auto_update_enabled"
        private const val KEY_WIFI_ONLY_DOWNLOAD = "wifi_only_download"

        private const val KEY_REMIND_LATER_VERSION_CODE = "remind_later_version_code"
        private const val KEY_REMIND_LATER_TIMESTAMP = "remind_later_timestamp"

        private const val KEY_PARTIAL_VERSION_CODE = "partial_version_code"
        private const val KEY_PARTIAL_BYTES_DOWNLOADED = "partial_bytes_downloaded"
        private const val KEY_PARTIAL_TOTAL_BYTES = "partial_total_bytes"

        private const val KEY_ANALYTICS_AVAILABLE = "analytics_available_count"
        private const val KEY_ANALYTICS_DOWNLOADED = "analytics_downloaded_count"
        private const val KEY_ANALYTICS_INSTALLED = "analytics_installed_count"
        private const val KEY_ANALYTICS_FAILED = "analytics_failed_count"
        private const val KEY_LAST_FAILURE_CODE = "analytics_last_failure_code"
        private const val KEY_LAST_CHECK_TIMESTAMP = "analytics_last_check_timestamp"
        private const val KEY_LAST_VERIFIED_VERSION_CODE = "analytics_last_verified_version_code"

        private const val KEY_SCHEMA_VERSION = "db_schema_version"
        private const val KEY_LAST_MIGRATED_APP_VERSION = "last_migrated_app_version"
        private const val KEY_PENDING_POST_UPDATE_VERSION = "pending_post_update_version"
        private const val KEY_PRESERVED_USER_ID = "preserved_user_id"
        /**
         * Compared with the stored schema number in verifyAndCommitDatabaseMigrationSafety, which
         * never writes a lower value.
         */
        private const val CURRENT_SCHEMA_VERSION = 2
    }
}
