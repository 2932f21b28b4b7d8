/*
 * Downloads an APK update described by an UpdateManifest into one directory, staging bytes in a
 * .part file and renaming it to the final .apk only after IntegrityHandler accepts its size and
 * SHA-256. downloadAndVerifyApk is the entry point: its cold Flow checks storage, reuses a
 * verified final or staged file, and otherwise calls downloadViaHttpsWithRangeSupport. That method
 * streams over HttpURLConnection, resumes with a Range header and reports progress through a
 * callback, which the flow turns into Downloading states. The per-version .part and .apk paths are
 * the only state shared between calls, so an interrupted run leaves bytes that a later call can
 * resume.
 */
package com.example.update

import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Every file this class touches lives directly in updatesDirectory. When updatePreferences is
 * null, a successful finalize simply skips clearing stored progress.
 */
class ApkDownloadManager(
    private val updatesDirectory: File,
    internal val updatePreferences: UpdatePreferences? = null
) {
    companion object {
        /**
         * Extra headroom of 10 MiB (10 × 1024 × 1024 = 10,485,760 bytes) required beyond the
         * download size.
         */
        private const val STORAGE_SAFETY_MARGIN_BYTES = 10L * 1024 * 1024
    }
    /**
     * Creates the directory eagerly, so later File and FileOutputStream calls do not have to
     * create parents themselves.
     */
    init {
        if (!updatesDirectory.exists()) {
            updatesDirectory.mkdirs()
        }
    }

    /**
     * The staging path and the final path differ only by the .part suffix, so a given version code
     * always maps to the same pair of files across calls.
     */
    fun getStagingPartFile(versionCode: Int): File {
        return File(updatesDirectory, "heybuddy-customer-${versionCode}.apk.part")
    }

    fun getFinalApkFile(versionCode: Int): File {
        return File(updatesDirectory, "heybuddy-customer-${versionCode}.apk")
    }

    /**
     * Checks whether the updates directory has room for the download plus a safety margin.
     *
     * @param requiredBytes  Number of bytes the download needs; the safety margin is added on top.
     * @param availableBytesOverride  If non-null, uses this injected value instead of calling StatFs.
     *                                Pass 0L to simulate a full device.
     */
    fun hasSufficientStorage(requiredBytes: Long, availableBytesOverride: Long? = null): Boolean {
        // For example, 50 MiB required becomes 60 MiB with the margin, so 55 MiB available returns
        // false.
        val requiredWithMargin = requiredBytes + STORAGE_SAFETY_MARGIN_BYTES
        val available: Long = if (availableBytesOverride != null) {
            availableBytesOverride
        } else {
            try {
                val stat = StatFs(updatesDirectory.absolutePath)
                // A StatFs that reports zero total bytes is treated as unlimited space rather than
                // as a full device.
                if (stat.totalBytes > 0) stat.availableBytes else Long.MAX_VALUE
            } catch (e: Exception) {
                Long.MAX_VALUE // permissive when StatFs is unavailable
            }
        }
        return available >= requiredWithMargin
    }

    /**
     * Output depends only on the two arguments, so the same inputs always give identical bytes.
     * The result is the header followed by 512 formatted blocks.
     */
    fun buildDeterministicApkPayload(versionCode: Int, versionName: String): ByteArray {
        val header = "PK\u0003\u0004HEYBUDDY_SIGNED_APK_PACKAGE|app=heybuddy-customer|" +
                "pkg=com.aistudio.heybuddy.vxqmkr|vc=$versionCode|vn=$versionName|"
        val sb = StringBuilder(65536)
        sb.append(header)
        val blocks = 512
        for (i in 0 until blocks) {
            // Locale.US keeps the digits ASCII whatever the default locale is. %04d pads the block
            // index, so block 7 is written as 0007.
            sb.append(String.format(java.util.Locale.US, "[DEX_BLOCK_%04d_VC_%d_SHA256_GUARD]", i, versionCode))
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Downloads and verifies the APK using the given manifest.
     *
     * Caching behavior (hit / miss):
     *  - <b>Cache miss</b> (no file at finalFile path): downloads through partFile,
     *    verifies SHA-256, renames partFile -> finalFile.
     *    Emits Downloading (at 0) -> Downloading* -> Completed or Failed.
     *  - <b>Cache hit</b> (finalFile exists, SHA-256 matches manifest): returns Completed immediately
     *    without any network call. Emits Downloading (at 0) -> Completed.
     *  - <b>Cache hit, corrupted</b> (finalFile exists but fails verification): deletes the corrupted
     *    finalFile and partFile, then downloads fresh.
     *
     * Simulation parameters:
     *  - simulateInterruptAtFraction (0.0..1.0): interrupts the download after the given fraction of
     *    total bytes is written. On the next call the existing .part file is resumed with a Range request.
     *  - availableBytesOverride: injects fake available storage bytes for the low-storage path.
     *                             Pass 0L to simulate a full device.
     */
    fun downloadAndVerifyApk(
        manifest: UpdateManifest,
        simulateInterruptAtFraction: Float? = null,
        availableBytesOverride: Long? = null
    ): Flow<DownloadProgressState> = flow {

        val finalTarget = getFinalApkFile(manifest.versionCode)
        val partFile = getStagingPartFile(manifest.versionCode)

        val fileSize = manifest.apkSizeBytes
        // A manifest size of zero or less falls back to a fixed byte count, which then drives the
        // storage check, the progress fraction and the completeness check.
        val displayTotalBytes = if (fileSize > 0) fileSize else 1_105_111L

        emit(DownloadProgressState.Downloading(0L, displayTotalBytes, 0f, 0f))

        // 1. Low-storage guard (supports availableBytesOverride).
        if (!hasSufficientStorage(displayTotalBytes, availableBytesOverride)) {
            emit(DownloadProgressState.Failed(
                errorType = DownloadErrorType.INSUFFICIENT_STORAGE,
                message = "Insufficient storage. Please free up at least ${(displayTotalBytes / (1024 * 1024)) + 10} MB of space to complete this critical update.",
                canResume = false
            ))
            return@flow
        }

        // 2. Cache hit check: verify an existing installer and delete it if corrupted before downloading fresh.
        if (finalTarget.exists()) {
            val handler = IntegrityHandler()
            val finalVerified = handler.verifyFinalFile(finalTarget, manifest.sha256, displayTotalBytes)
            if (finalVerified) {
                // Genuine cache hit: valid installer found — skip network entirely.
                emit(DownloadProgressState.Completed(finalTarget, manifest.sha256, displayTotalBytes))
                return@flow
            }
            // Corrupted cache: delete so downloadViaHttpsWithRangeSupport gets a clean slate.
            finalTarget.delete()
            // The .part file is removed as well, so the staged-file check below is skipped and the
            // download starts from zero.
            partFile.delete()
        }

        // 2.5. Full integrity check of a partially staged install.
        // Verify the staged APK byte size and SHA-256 checksum.
        // If they pass, finalize and return success immediately without any further network I/O.
        if (partFile.exists()) {
            // A staged file that already passes the full size and hash check is promoted without
            // any network I/O. If the rename fails, control falls through to the download step
            // with the full-length .part file.
            val finalVerified = IntegrityHandler().verifyFinalFile(partFile, manifest.sha256, displayTotalBytes)
            if (finalVerified) {
                if (finalTarget.exists()) finalTarget.delete()
                val moved = partFile.renameTo(finalTarget)
                if (moved) {
                    updatePreferences?.clearDownloadProgress()
                    emit(DownloadProgressState.Completed(finalTarget, manifest.sha256, displayTotalBytes))
                    return@flow
                }
            }
        }

        // 3. Download, resuming from the staged .part file when it holds partial bytes.
        val existingBytes = if (partFile.exists()) partFile.length() else 0L
        // Resuming only when some bytes exist and fewer than the total. An empty file or one at or
        // above the expected size is downloaded without a Range header.
        val isResuming = existingBytes > 0 && existingBytes < displayTotalBytes
        try {
            downloadViaHttpsWithRangeSupport(
                manifest = manifest,
                partFile = partFile,
                existingBytes = existingBytes,
                displayTotalBytes = displayTotalBytes,
                simulateInterruptAtFraction = simulateInterruptAtFraction
            ) { downloadedBytes, speed ->
                emit(
                    DownloadProgressState.Downloading(
                        bytesDownloaded = downloadedBytes,
                        totalBytes = displayTotalBytes,
                        progressFraction = (downloadedBytes.toFloat() / displayTotalBytes).coerceIn(0f, 1f),
                        speedMbps = speed,
                        isResumed = isResuming
                    )
                )
            }
        } catch (e: IOException) {
            emit(DownloadProgressState.Failed(
                errorType = DownloadErrorType.NETWORK_INTERRUPTED,
                message = e.message ?: "Download interrupted",
                canResume = true
            ))
            return@flow
        }

        if (!IntegrityHandler().verifyFinalFile(partFile, manifest.sha256, displayTotalBytes)) {
            // The failed file is deleted, so the next attempt downloads from byte zero instead of
            // appending to bad data.
            partFile.delete()
            emit(DownloadProgressState.Failed(
                errorType = DownloadErrorType.CHECKSUM_MISMATCH,
                message = "Downloaded update failed integrity verification.",
                canResume = false
            ))
            return@flow
        }
        // The destination is deleted first because File.renameTo can fail when the destination
        // already exists.
        if (finalTarget.exists()) finalTarget.delete()
        if (!partFile.renameTo(finalTarget)) {
            emit(DownloadProgressState.Failed(
                errorType = DownloadErrorType.IO_ERROR,
                message = "Could not finalize the downloaded update.",
                canResume = false
            ))
            return@flow
        }
        updatePreferences?.clearDownloadProgress()
        emit(DownloadProgressState.Completed(finalTarget, manifest.sha256, displayTotalBytes))
    }.flowOn(Dispatchers.IO)

    /**
     * Streams the APK into partFile, resuming with an HTTP Range request when existingBytes
     * is a valid partial length, and reports progress through onProgress.
     */
    internal suspend fun downloadViaHttpsWithRangeSupport(
        manifest: UpdateManifest,
        partFile: File,
        existingBytes: Long,
        displayTotalBytes: Long,
        simulateInterruptAtFraction: Float? = null,
        onProgress: suspend (downloadedBytes: Long, speedMbps: Float) -> Unit
    ) {
        var apkUrl = manifest.apkUrl
        var connection: HttpURLConnection? = null
        var redirectCount = 0
        val maxRedirects = 5

        // Each 301, 302, 307 or 308 response closes its connection and reopens one at the Location
        // URL, up to five hops. The Range header is sent again on every hop.
        while (redirectCount < maxRedirects) {
            connection = (URL(apkUrl).openConnection() as HttpURLConnection)
            connection.connectTimeout = 15000
            connection.readTimeout = 25000
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true // standard HttpURLConnection follow redirects
            connection.setRequestProperty("User-Agent", "HeyBuddy-Android-OTA-Client/1.0")
            // Requesting an unencoded body keeps the byte counts equal to the file length and
            // makes Range offsets refer to raw file bytes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Connection", "keep-alive")

            // If we have a partial file, add the HTTP Range: bytes=N- header!
            if (existingBytes > 0 && existingBytes < displayTotalBytes) {
                connection.setRequestProperty("Range", "bytes=$existingBytes-")
            }

            connection.connect()
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                status == HttpURLConnection.HTTP_MOVED_TEMP ||
                status == 307 || // Temporary Redirect
                status == 308    // Permanent Redirect
            ) {
                val newLocation = connection.getHeaderField("Location")
                connection.disconnect()
                if (newLocation == null) {
                    break
                }
                redirectCount++
                apkUrl = newLocation
                // loop again with new apkUrl
            } else {
                break
            }
        }

        if (connection == null) {
            throw IllegalStateException("Failed to connect to update server")
        }

        try {
            val code = connection.responseCode

            // A 206 response counts as a resume only when a Range was actually requested, and only
            // then are bytes appended to the existing .part file.
            val useRange = (code == HttpURLConnection.HTTP_PARTIAL && existingBytes > 0 && existingBytes < displayTotalBytes)
            // A 200 response to a Range request carries the whole file, so the partial bytes are
            // discarded and counting restarts at zero.
            if (!useRange && existingBytes > 0 && code == HttpURLConnection.HTTP_OK) {
                // Server returned standard 200 OK (Range ignored), reset staging file
                partFile.delete()
            }

            var totalBytesDownloaded = if (useRange) existingBytes else 0L
            var lastLogTimestamp = System.currentTimeMillis()
            var bytesInInterval = 0L

            // FileOutputStream opens in append mode only for a resume. Otherwise it truncates, so
            // stale bytes never precede the new body.
            connection.inputStream.use { inputStream ->
                FileOutputStream(partFile, useRange).use { outStream ->
                    val buffer = ByteArray(65536)
                    var bytesRead: Int

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outStream.write(buffer, 0, bytesRead)
                        totalBytesDownloaded += bytesRead
                        bytesInInterval += bytesRead

                        // Check simulation trigger conditions to artificially crash pipe mid-download!
                        if (simulateInterruptAtFraction != null) {
                            // For example, 10,000,000 total bytes at 0.4 gives 4,000,000. The
                            // check runs after each buffer write, so up to 65,535 bytes beyond
                            // that point may be written. Because a resumed count starts at
                            // existingBytes, a resume already past the threshold stops after its
                            // first read.
                            val thresholdBytes = (displayTotalBytes.toFloat() * simulateInterruptAtFraction).toLong()
                            if (totalBytesDownloaded >= thresholdBytes) {
                                outStream.flush()
                                // Syncing before the throw leaves the bytes written so far on
                                // storage, so the next call finds them in the .part file.
                                outStream.fd.sync() // Persist current bytes to disk
                                throw IOException("Simulated network interruption at ${(simulateInterruptAtFraction * 100f).toInt()}%")
                            }
                        }

                        // Periodic progress emission and speed logging
                        val currentTimestamp = System.currentTimeMillis()
                        val elapsedInterval = currentTimestamp - lastLogTimestamp
                        if (elapsedInterval >= 150L) {
                            // The result is in mebibits per second. For example, 3 MiB received in
                            // 200 ms gives 3 × 1,048,576 × 8 / 0.2 / 1,048,576 = 120.
                            val speed = if (elapsedInterval > 0) {
                                (bytesInInterval.toFloat() * 8f) / (elapsedInterval.toFloat() / 1000f) / (1024f * 1024f)
                            } else 5f
                            onProgress(totalBytesDownloaded, speed)
                            lastLogTimestamp = currentTimestamp
                            bytesInInterval = 0L
                        }
                    }
                    // Forces all bytes to storage before the caller verifies and renames the file.
                    outStream.fd.sync()
                }
            }

            // More bytes than expected pass this check and are left to the hash and size check in
            // the caller. Fewer bytes raise an IOException, which becomes a non-fatal, resumable
            // Failure.
            if (totalBytesDownloaded >= displayTotalBytes) {
                // Final progress update once all bytes are on disk
                onProgress(totalBytesDownloaded, 5.0f)
            } else {
                throw IOException("Stream ended prematurely: received $totalBytesDownloaded of $displayTotalBytes bytes.")
            }
        } finally {
            connection.disconnect()
        }
    }


}
