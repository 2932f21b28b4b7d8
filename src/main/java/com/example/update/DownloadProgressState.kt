/*
 * Models the states of an APK download as a sealed hierarchy, so a `when` over it can cover every
 * case without an else branch; each state carries only its own data, such as byte counts, the file
 * or a SHA-256 hash.
 */
package com.example.update

import java.io.File

// ─── Download State Machine ───────────────────────────────────────────────────

sealed class DownloadProgressState {
    data object Idle : DownloadProgressState()

    /**
     * isResumed defaults to false unless the caller sets it.
     */
    data class Downloading(
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val progressFraction: Float,
        val speedMbps: Float,
        val isResumed: Boolean = false
    ) : DownloadProgressState()

    data class VerifyingIntegrity(val apkFile: File, val expectedSha256: String) : DownloadProgressState()

    data class Completed(
        val apkFile: File,
        val verifiedSha256: String,
        val totalBytes: Long
    ) : DownloadProgressState()

    /**
     * bytesSaved defaults to 0 when no count is passed.
     */
    data class Failed(
        val errorType: DownloadErrorType,
        val message: String,
        val canResume: Boolean,
        val bytesSaved: Long = 0L
    ) : DownloadProgressState()

    data class Paused(
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val reason: String
    ) : DownloadProgressState()
}
