package com.example.update

import java.io.File

/**
 * Accepts a downloaded file only when its size and its SHA-256 both match the manifest.
 */
class IntegrityHandler {
    fun verifyFinalFile(file: File, expectedSha256: String, expectedSizeBytes: Long): Boolean =
        file.exists() && file.length() == expectedSizeBytes &&
            ApkIntegrityVerifier.verifyApkChecksum(file, expectedSha256).isVerified
}
