/*
 * Checks an update before it is installed: the URL's scheme and host, an ECDSA signature over the
 * manifest's canonical payload, the SHA-256 of the downloaded file, and the manifest fields
 * against the installed app. Each check returns a VerificationResult or CompatibilityResult
 * instead of throwing, so a caller can run them in turn and stop at the first Invalid or
 * Incompatible. Signing and the default verification key share one EC key pair, created in memory
 * on first use and kept for the object's lifetime. As a result, a manifest signed by
 * signManifestForRelease verifies under the default key within the same process.
 * verifyManifestSignature runs verifyHttpsUrl on apkUrl before it looks at the signature.
 */
package com.example.update

import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale

/**
 * Release hardening utilities for trusted, transport-verified updates.
 * Includes HTTPS validation, SHA-256 integrity checks, installation compatibility,
 * and asymmetric signature payload verification.
 */
object ApkIntegrityVerifier {

    /**
     * Generate a local release keypair for signing manifests.
     */
    private val releaseVerificationKeyPair: KeyPair by lazy {
        // Creates a P-256 (secp256r1) pair on first access; Kotlin's lazy synchronizes by default,
        // so concurrent first callers all see the same pair.
        val keyGen = KeyPairGenerator.getInstance("EC")
        keyGen.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        keyGen.generateKeyPair()
    }

    /** Returns the release public key as Base64 (X.509 encoding). */
    fun getEmbeddedReleasePublicKeyBase64(): String {
        // Uses the X.509 SubjectPublicKeyInfo encoding, which is the form X509EncodedKeySpec
        // expects in verifyManifestSignature.
        return Base64.getEncoder().encodeToString(
            releaseVerificationKeyPair.public.encoded
        )
    }

    /** Signs an update manifest with the release private key. */
    fun signManifestForRelease(manifest: UpdateManifest): UpdateManifest {
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
        signature.initSign(releaseVerificationKeyPair.private)
        // The signed bytes are the UTF-8 canonical payload, and verification must feed identical
        // bytes, so any change to toCanonicalSigningPayload affects both sides.
        signature.update(manifest.toCanonicalSigningPayload().toByteArray(Charsets.UTF_8))
        val signatureBase64 = Base64.getEncoder().encodeToString(signature.sign())
        // copy leaves the caller's manifest unchanged and returns a new one with only
        // signatureBase64 replaced.
        return manifest.copy(signatureBase64 = signatureBase64)
    }

    /**
     * Validates a remote download URL. Only HTTPS URLs with a non-blank host
     * are accepted.
     */
    fun verifyHttpsUrl(url: String): VerificationResult {
        // Blank input is caught before parsing so that it gets its own error code instead of
        // MALFORMED_URL.
        if (url.isBlank()) {
            return VerificationResult.Invalid("EMPTY_URL", "APK or signature URL is empty.")
        }

        return try {
            val uri = URI(url.trim())
            // Lowercasing with Locale.US lets "HTTPS" pass and keeps the default locale's casing
            // rules from altering letters.
            val scheme = uri.scheme?.lowercase(Locale.US)
            val host = uri.host?.lowercase(Locale.US)

            if (scheme != "https") {
                return VerificationResult.Invalid(
                    "INSECURE_TRANSPORT",
                    "Only HTTPS update URLs are permitted (found scheme: ${scheme ?: "none"})."
                )
            }
            if (host.isNullOrBlank()) {
                return VerificationResult.Invalid(
                    "INVALID_HOST",
                    "Update URL is missing a valid hostname."
                )
            }
            VerificationResult.Verified
        } catch (e: Exception) {
            VerificationResult.Invalid("MALFORMED_URL", "Malformed update URL: ${e.message}")
        }
    }

    /**
     * Verifies an asymmetric cryptographic signature on the manifest metadata.
     * A manifest without a signature is rejected.
     */
    fun verifyManifestSignature(
        manifest: UpdateManifest,
        publicKeyBase64: String = getEmbeddedReleasePublicKeyBase64()
    ): VerificationResult {
        // A failed transport check is returned unchanged, so the caller sees its original error
        // code.
        val transportCheck = verifyHttpsUrl(manifest.apkUrl)
        if (!transportCheck.isVerified) return transportCheck

        if (manifest.signatureBase64.isBlank()) {
            return VerificationResult.Invalid(
                "MISSING_MANIFEST_SIGNATURE",
                "Manifest is not signed."
            )
        }

        if (manifest.signatureBase64.isNotBlank()) {
            try {
                // Bad Base64, an unparsable key or a malformed signature all throw inside this try
                // and are reported as SIGNATURE_VERIFICATION_ERROR.
                val publicKeyBytes = Base64.getDecoder().decode(publicKeyBase64)
                val spec = X509EncodedKeySpec(publicKeyBytes)
                val keyFactory = KeyFactory.getInstance("EC")
                val publicKey = keyFactory.generatePublic(spec)

                val signatureBytes = Base64.getDecoder().decode(manifest.signatureBase64)
                val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
                sig.initVerify(publicKey)
                sig.update(manifest.toCanonicalSigningPayload().toByteArray(Charsets.UTF_8))

                // verify returns false when the bytes match no signature from this key, which
                // covers an edited payload.
                if (sig.verify(signatureBytes)) {
                    return VerificationResult.Verified
                } else {
                    return VerificationResult.Invalid(
                        "INVALID_MANIFEST_SIGNATURE",
                        "Manifest signature verification failed. Metadata may have been tampered with."
                    )
                }
            } catch (e: Exception) {
                return VerificationResult.Invalid(
                    "SIGNATURE_VERIFICATION_ERROR",
                    "Cryptographic verification failed: ${e.message ?: "invalid signature encoding"}"
                )
            }
        }

        return VerificationResult.Verified
    }

    /** Compute lowercase hex SHA-256 digest of a file's bytes. */
    fun computeFileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reading in 8 KB chunks avoids loading the whole file into memory, and use closes the
        // stream even if a read throws.
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead = input.read(buffer)
            while (bytesRead != -1) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
        // Formats each byte as two hex digits, with Formatter adding 256 to negative bytes, so 32
        // digest bytes become 64 lowercase characters.
        return digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
    }

    /**
     * Works as the in-memory counterpart of computeFileSha256 and uses the same hex format.
     */
    fun computeBytesSha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(bytes).joinToString("") { "%02x".format(Locale.US, it) }
    }

    /** Validates the downloaded APK file against the expected checksum from the manifest. */
    fun verifyApkChecksum(apkFile: File, expectedSha256Hex: String): VerificationResult {
        // A missing or zero-length file is rejected before hashing, so an empty download never
        // reaches the comparison.
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            return VerificationResult.Invalid("APK_FILE_MISSING", "Downloaded APK file does not exist or is empty.")
        }

        val expected = expectedSha256Hex.trim().lowercase(Locale.US)
        // Only the length is checked here. A 64-character value with non-hex characters can never
        // equal a computed digest, so it fails later as CHECKSUM_MISMATCH.
        if (expected.length != 64) {
            return VerificationResult.Invalid(
                "MALFORMED_EXPECTED_CHECKSUM",
                "Manifest SHA-256 checksum must be a 64-character hex digest."
            )
        }

        val actual = computeFileSha256(apkFile).lowercase(Locale.US)
        return if (actual == expected) {
            VerificationResult.Verified
        } else {
            VerificationResult.Invalid(
                "CHECKSUM_MISMATCH",
                "APK SHA-256 mismatch (expected ${expected.take(12)}…, got ${actual.take(12)}…)."
            )
        }
    }

    /**
     * Checks that the update manifest matches the installed application
     * (app id, platform, package name, version code and signing certificate).
     */
    fun verifyInstallationCompatibility(
        installedApplicationId: String,
        installedVersionCode: Int,
        manifest: UpdateManifest,
        expectedSigningCertSha256: String = "8f4b2e9a7c1d6e3f5a0b9c8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f"
    ): CompatibilityResult {
        // Requires an exact, case-sensitive match with a fixed literal, while the platform check
        // below ignores case.
        if (manifest.appId != "heybuddy-customer") {
            return CompatibilityResult.Incompatible(
                "APP_ID_MISMATCH",
                "Manifest app_id '${manifest.appId}' does not match 'heybuddy-customer'."
            )
        }
        if (manifest.platform.lowercase(Locale.US) != "android") {
            return CompatibilityResult.Incompatible(
                "PLATFORM_MISMATCH",
                "Manifest platform '${manifest.platform}' is not 'android'."
            )
        }
        if (manifest.applicationId != installedApplicationId) {
            return CompatibilityResult.Incompatible(
                "PACKAGE_NAME_MISMATCH",
                "Update package '${manifest.applicationId}' does not match installed app '$installedApplicationId'."
            )
        }
        // Requires a strictly greater version, so an update at versionCode 5 over installed 5 is
        // blocked, just as 4 over 5 is.
        if (manifest.versionCode <= installedVersionCode) {
            return CompatibilityResult.Incompatible(
                "VERSION_DOWNGRADE_BLOCKED",
                "Update versionCode (${manifest.versionCode}) must be strictly greater than installed versionCode ($installedVersionCode)."
            )
        }
        // The fingerprint comparison is skipped when either value is blank; otherwise the hex
        // strings are compared ignoring case.
        if (expectedSigningCertSha256.isNotBlank() &&
            manifest.signingCertSha256.isNotBlank() &&
            !manifest.signingCertSha256.equals(expectedSigningCertSha256, ignoreCase = true)
        ) {
            return CompatibilityResult.Incompatible(
                "SIGNING_CERT_MISMATCH",
                "Release signing certificate fingerprint does not match the installed app's signing identity."
            )
        }
        return CompatibilityResult.Compatible
    }

    /**
     * Signing and verification both use this constant, so they always agree on the algorithm.
     */
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
}
