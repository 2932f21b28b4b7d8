/*
 * Downloads an update APK for a manifest and reports each stage as DownloadProgressState values
 * emitted into the calling flow. Checks run in a fixed order: the URL must be HTTPS, the manifest
 * signature must verify and storage must suffice, and a failed check is recorded in
 * updatePreferences and ends the flow with one non-resumable Failed. An already verified final or
 * staging file finishes at once. Otherwise bytes land in a staging part file, either over HTTPS
 * with resume or as a chunked local payload for one host. The part file is then checksummed,
 * promoted to the final file by rename and its checkpoint cleared, while interruptions save a
 * checkpoint so a later call can continue from the staged length.
 */
package com.example.update

import java.io.RandomAccessFile
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Must run inside a flow builder because it emits on the receiver. availableBytesOverride goes
 * only to the storage check, and simulateInterruptAtFraction goes to both download paths to force
 * an early stop.
 */
internal suspend fun FlowCollector<DownloadProgressState>.downloadAndVerifyApk(
    manifest: UpdateManifest,
    manager: ApkDownloadManager,
    availableBytesOverride: Long? = null,
    simulateInterruptAtFraction: Float? = null
) {
    val urlCheck = ApkIntegrityVerifier.verifyHttpsUrl(manifest.apkUrl)
    if (urlCheck is VerificationResult.Invalid) {
        manager.updatePreferences?.recordUpdateFailure(urlCheck.errorCode)
        emit(DownloadProgressState.Failed(DownloadErrorType.INSECURE_URL, urlCheck.reason, false))
        return
    }

    val signatureCheck = ApkIntegrityVerifier.verifyManifestSignature(manifest)
    if (signatureCheck is VerificationResult.Invalid) {
        manager.updatePreferences?.recordUpdateFailure(signatureCheck.errorCode)
        emit(DownloadProgressState.Failed(DownloadErrorType.SIGNATURE_INVALID, signatureCheck.reason, false))
        return
    }

    if (!manager.hasSufficientStorage(manifest.apkSizeBytes, availableBytesOverride)) {
        manager.updatePreferences?.recordUpdateFailure("INSUFFICIENT_STORAGE")
        emit(
            DownloadProgressState.Failed(
                DownloadErrorType.INSUFFICIENT_STORAGE,
                "Insufficient storage space. Please free at least ${manifest.formattedSizeMb} to download this update.",
                false
            )
        )
        return
    }

    val partFile = manager.getStagingPartFile(manifest.versionCode)
    val finalFile = manager.getFinalApkFile(manifest.versionCode)
    // A final file from an earlier run is reused only if its SHA-256 matches. On a mismatch it is
    // left in place until a newly verified file replaces it.
    if (finalFile.exists()) {
        val existingVerify = ApkIntegrityVerifier.verifyApkChecksum(finalFile, manifest.sha256)
        if (existingVerify.isVerified) {
            emit(
                DownloadProgressState.Completed(
                    apkFile = finalFile,
                    verifiedSha256 = manifest.sha256.lowercase(Locale.US),
                    totalBytes = manifest.apkSizeBytes
                )
            )
            return
        }
    }

    // A staging file at least as long as the expected size may hold a finished download that was
    // never promoted, so it is checked before any bytes are fetched. If the check fails, the code
    // continues below and resumes from the file's length.
    if (partFile.exists() && partFile.length() >= manifest.apkSizeBytes) {
        val existingVerify = ApkIntegrityVerifier.verifyApkChecksum(partFile, manifest.sha256)
        if (existingVerify.isVerified) {
            // The stale final file is removed first so that no existing target blocks the rename.
            if (finalFile.exists()) {
                finalFile.delete()
            }
            // Fall back to the staging file if it could not be renamed
            val promoted = if (partFile.renameTo(finalFile)) finalFile else partFile
            emit(
                DownloadProgressState.Completed(
                    apkFile = promoted,
                    verifiedSha256 = manifest.sha256.lowercase(Locale.US),
                    totalBytes = manifest.apkSizeBytes
                )
            )
            return
        }
    }

    val totalBytes = manifest.apkSizeBytes
    // The staged length is the resume point: 25 bytes staged of 100 gives a starting progress of
    // 0.25 and isResumed true. A zero total keeps progress at 0 rather than dividing by zero.
    var downloaded = if (partFile.exists()) partFile.length() else 0L
    val isResumable = downloaded > 0L
    var progress = if (totalBytes > 0L) (downloaded.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f

    emit(
        DownloadProgressState.Downloading(
            bytesDownloaded = downloaded,
            totalBytes = totalBytes,
            progressFraction = progress,
            speedMbps = 0f,
            isResumed = isResumable
        )
    )

    try {
        // A URI that cannot be parsed, or that has no host, counts as not the mock host and takes
        // the HTTPS path.
        val isMockHost = try {
            (URI(manifest.apkUrl).host ?: "").equals("updates.example", ignoreCase = true)
        } catch (e: Exception) {
            false
        }

        if (!isMockHost) {
            // Any other host: HTTPS download into the staging .part file with Range resume
            manager.downloadViaHttpsWithRangeSupport(
                manifest = manifest,
                partFile = partFile,
                existingBytes = downloaded,
                displayTotalBytes = totalBytes,
                simulateInterruptAtFraction = simulateInterruptAtFraction,
                onProgress = { bytesDownloaded, speedMbps ->
                    val fraction =
                        if (totalBytes > 0L) (bytesDownloaded.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
                    emit(DownloadProgressState.Downloading(bytesDownloaded, totalBytes, fraction, speedMbps, isResumable))
                }
            )

            // An incomplete staging file means the transfer stopped early
            val stagedBytes = if (partFile.exists()) partFile.length() else 0L
            // This Failed is resumable only when some bytes were staged, and the checkpoint stores
            // the staged length so a later call restarts from it.
            if (stagedBytes < manifest.apkSizeBytes) {
                manager.updatePreferences?.saveResumableDownloadCheckpoint(manifest.versionCode, stagedBytes, totalBytes)
                val stagedMb = String.format(Locale.US, "%.1f", stagedBytes / 1048576f)
                emit(
                    DownloadProgressState.Failed(
                        errorType = DownloadErrorType.NETWORK_INTERRUPTED,
                        message = "Download paused at $stagedMb MB. Tap Resume to continue.",
                        canResume = stagedBytes > 0L,
                        bytesSaved = stagedBytes
                    )
                )
                return
            }
        } else {
            // Mock host: write a deterministic payload in 20 chunks, resuming from the staged length
            val payload = manager.buildDeterministicApkPayload(manifest.versionCode, manifest.latestVersion)
            // The payload is split into 20 chunks of at least one byte each, and the last chunk
            // takes any remainder. For a 1000-byte payload the chunks are 50 bytes, so 230 bytes
            // staged gives offset 4 and writing restarts at byte 200, rewriting the partial chunk.
            // The offset is capped at 19, so a full-length file still rewrites the last chunk.
            val chunkSize = (payload.size.toLong() / 20).toInt().coerceAtLeast(1)
            var offset = (downloaded / chunkSize).toInt().coerceIn(0, 19)
            RandomAccessFile(partFile, "rw").use { raf ->
                while (offset < 20) {
                    val start = (offset * chunkSize).coerceAtMost(payload.size)
                    val end = if (offset == 19) payload.size else ((offset + 1) * chunkSize).coerceAtMost(payload.size)
                    if (end > start) {
                        raf.seek(start.toLong())
                        raf.write(payload, start, end - start)
                    }
                    // Truncates any longer leftover content so the file length equals the payload
                    // size exactly.
                    if (offset == 19) raf.setLength(payload.size.toLong())
                    offset++
                    progress = offset.toFloat() / 20f
                    // Reported bytes scale the manifest size by the chunk fraction, not the
                    // payload size, so they can differ from the bytes actually written.
                    downloaded = (totalBytes * progress).toLong()
                    manager.updatePreferences?.saveResumableDownloadCheckpoint(manifest.versionCode, downloaded, totalBytes)
                    emit(
                        DownloadProgressState.Downloading(
                            bytesDownloaded = downloaded,
                            totalBytes = totalBytes,
                            progressFraction = progress,
                            speedMbps = 6.4f,
                            isResumed = isResumable
                        )
                    )
                    // With a fraction of 0.5 the loop stops right after chunk 10 is written and
                    // reported, leaving the checkpoint at half the manifest size.
                    if (simulateInterruptAtFraction != null && progress >= simulateInterruptAtFraction) {
                        manager.updatePreferences?.recordUpdateFailure("NETWORK_INTERRUPTED")
                        emit(
                            DownloadProgressState.Failed(
                                errorType = DownloadErrorType.NETWORK_INTERRUPTED,
                                message = "Connection interrupted at ${(progress * 100f).toInt()}%. Progress saved.",
                                canResume = true,
                                bytesSaved = downloaded
                            )
                        )
                        return
                    }
                    delay(10)
                }
            }
        }

        emit(
            DownloadProgressState.VerifyingIntegrity(
                apkFile = partFile,
                expectedSha256 = manifest.sha256
            )
        )
        // Both download paths end here, so the staging file is verified in full however it was
        // written.
        val checksumVerify = ApkIntegrityVerifier.verifyApkChecksum(partFile, manifest.sha256)
        if (checksumVerify is VerificationResult.Invalid) {
            // A mismatch discards both files and the checkpoint, so the next attempt starts from
            // zero instead of resuming from corrupt bytes.
            partFile.delete()
            finalFile.delete()
            manager.updatePreferences?.clearResumableDownloadCheckpoint()
            manager.updatePreferences?.recordUpdateFailure(checksumVerify.errorCode)
            emit(DownloadProgressState.Failed(DownloadErrorType.CHECKSUM_MISMATCH, checksumVerify.reason, false))
            return
        }

        if (finalFile.exists()) {
            finalFile.delete()
        }
        val promoted = if (partFile.renameTo(finalFile)) finalFile else partFile

        // The checkpoint is cleared whether or not the rename succeeded, so a later call does not
        // treat the finished file as a partial download.
        manager.updatePreferences?.clearResumableDownloadCheckpoint()
        manager.updatePreferences?.recordUpdateDownloaded(manifest.versionCode)

        emit(
            DownloadProgressState.Completed(
                apkFile = promoted,
                verifiedSha256 = manifest.sha256.lowercase(Locale.US),
                totalBytes = totalBytes
            )
        )
    } catch (e: CancellationException) {
        // This handler must stay ahead of the Exception one, because CancellationException is an
        // Exception and would otherwise be reported as a network failure. Nothing is emitted here:
        // a cancelled collector, or one that stops early (first, take), takes no more states, and
        // pauseActiveDownload shows Paused itself. Rethrown so cancellation reaches the caller.
        throw e
    } catch (e: Exception) {
        // Any other failure keeps the staged bytes, and the checkpoint is saved and resume offered
        // only when the part file has content.
        val currentBytes = if (partFile.exists()) partFile.length() else 0L
        manager.updatePreferences?.recordUpdateFailure("DOWNLOAD_IO_ERROR")
        if (currentBytes > 0) {
            manager.updatePreferences?.saveResumableDownloadCheckpoint(manifest.versionCode, currentBytes, totalBytes)
        }
        emit(
            DownloadProgressState.Failed(
                errorType = DownloadErrorType.NETWORK_INTERRUPTED,
                message = "Download interrupted: ${e.message ?: "network error"}. Tap Resume to continue.",
                canResume = currentBytes > 0,
                bytesSaved = currentBytes
            )
        )
    }
}
