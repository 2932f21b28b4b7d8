/*
 * Models an app-update release manifest and converts it among three forms: JSON text read by
 * fromJsonString, indented JSON written by toJsonString, and the newline-separated key=value text
 * built by toCanonicalSigningPayload. The two JSON methods use the same key names, so a manifest
 * written by one can be read back by the other. The canonical text leaves out signatureUrl,
 * signatureBase64 and remoteConfig. It lowercases both hashes, so hex case never changes it.
 */
package com.example.update

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class UpdateManifest(
    val appId: String = EXPECTED_CUSTOMER_APP_ID,
    val applicationId: String = EXPECTED_ANDROID_PACKAGE,
    val platform: String = "android",
    val channel: ReleaseChannel = ReleaseChannel.STABLE,
    val latestVersion: String = "1.0.0",
    val versionCode: Int = 1,
    val minimumSupportedVersion: Int = 1,
    val mandatory: Boolean = false,
    val releaseNotes: List<String> = emptyList(),
    val apkUrl: String = "https://updates.example/android/customer/stable/releases/customer-1.0.0.apk",
    val apkSizeBytes: Long = 17_206_454L,
    val sha256: String = "",
    val signatureUrl: String = "https://updates.example/android/customer/stable/releases/customer-1.0.0.sig",
    val signatureBase64: String = "",
    val publishedAtEpochMs: Long = 1_762_540_000_000L,
    val signingCertSha256: String = DEFAULT_RELEASE_CERT_FINGERPRINT,
    val remoteConfig: RemoteConfigPayload = RemoteConfigPayload(),
) {
    /**
     * Divides by 1_048_576 (binary megabytes) and rounds to one decimal. Locale.US keeps a dot as
     * the separator, so the default 17_206_454 bytes gives "16.4 MB".
     */
    val formattedSizeMb: String
        get() = String.format(Locale.US, "%.1f MB", apkSizeBytes / 1_048_576.0)

    /**
     * Field order and key names are fixed, so equal manifests always yield identical text. This
     * key is "published_at", unlike the JSON key "published_at_epoch_ms".
     */
    fun toCanonicalSigningPayload(): String {
        val joinedNotes = releaseNotes.joinToString(separator = "\n")
        return buildString {
            append("app_id=").append(appId).append('\n')
            append("application_id=").append(applicationId).append('\n')
            append("platform=").append(platform).append('\n')
            append("channel=").append(channel.id).append('\n')
            append("latest_version=").append(latestVersion).append('\n')
            append("version_code=").append(versionCode).append('\n')
            append("minimum_supported_version=").append(minimumSupportedVersion).append('\n')
            append("mandatory=").append(mandatory).append('\n')
            append("apk_url=").append(apkUrl).append('\n')
            append("apk_size_bytes=").append(apkSizeBytes).append('\n')
            // Lowercasing means "ABC1" and "abc1" produce the same payload line, and
            // signingCertSha256 below is treated the same way.
            append("sha256=").append(sha256.lowercase(Locale.US)).append('\n')
            append("published_at=").append(publishedAtEpochMs).append('\n')
            append("signing_cert_sha256=")
                .append(signingCertSha256.lowercase(Locale.US))
                .append('\n')
            // Notes come last and carry no trailing newline. Their own newline separators would
            // otherwise be ambiguous with field lines; ["Fix", "Speed"] ends the text with
            // "release_notes=Fix\nSpeed".
            append("release_notes=").append(joinedNotes)
        }
    }

    /**
     * Writes every field, including signature and remote config, under the keys fromJsonString
     * reads. indentSpaces only controls pretty-printing.
     */
    fun toJsonString(indentSpaces: Int = 2): String {
        return JSONObject().apply {
            put("app_id", appId)
            put("application_id", applicationId)
            put("platform", platform)
            put("channel", channel.id)
            put("latest_version", latestVersion)
            put("version_code", versionCode)
            put("minimum_supported_version", minimumSupportedVersion)
            put("mandatory", mandatory)
            put("release_notes", JSONArray(releaseNotes))
            put("apk_url", apkUrl)
            put("apk_size_bytes", apkSizeBytes)
            put("sha256", sha256)
            put("signature_url", signatureUrl)
            put("signature_base64", signatureBase64)
            put("published_at_epoch_ms", publishedAtEpochMs)
            put("signing_cert_sha256", signingCertSha256)
            put("remote_config", remoteConfig.toJsonObject())
        }.toString(indentSpaces)
    }

    companion object {
        /**
         * Used as the default fingerprint both by the constructor and when signing_cert_sha256 is
         * absent from parsed JSON.
         */
        const val DEFAULT_RELEASE_CERT_FINGERPRINT =
            "8f4b2e9a7c1d6e3f5a0b9c8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f"
        const val EXPECTED_CUSTOMER_APP_ID = "heybuddy-customer"
        const val EXPECTED_ANDROID_PACKAGE = "com.aistudio.heybuddy.vxqmkr"

        /**
         * Throws JSONException only when rawJson is not a JSON object. Missing keys fall back to
         * the values given in the constructor call below instead of failing.
         */
        @Throws(JSONException::class)
        fun fromJsonString(rawJson: String): UpdateManifest {
            val root = JSONObject(rawJson)
            // Each note is trimmed and blank entries are dropped, so [" A ", "", "B"] becomes
            // ["A", "B"]. An absent release_notes array yields an empty list. Notes therefore may
            // not survive a round trip unchanged.
            val notes = root.optJSONArray("release_notes")?.let { arr ->
                buildList {
                    for (index in 0 until arr.length()) {
                        val value = arr.optString(index).trim()
                        if (value.isNotEmpty()) add(value)
                    }
                }
            }.orEmpty()

            // If remote_config is missing, optJSONObject passes null to
            // RemoteConfigPayload.fromJsonObject.
            return UpdateManifest(
                appId = root.optString("app_id", EXPECTED_CUSTOMER_APP_ID),
                applicationId = root.optString("application_id", EXPECTED_ANDROID_PACKAGE),
                platform = root.optString("platform", "android"),
                channel = ReleaseChannel.fromId(root.optString("channel", "stable")),
                latestVersion = root.optString("latest_version", "1.0.0"),
                versionCode = root.optInt("version_code", 1),
                minimumSupportedVersion = root.optInt("minimum_supported_version", 1),
                mandatory = root.optBoolean("mandatory", false),
                releaseNotes = notes,
                apkUrl = root.optString("apk_url", ""),
                apkSizeBytes = root.optLong("apk_size_bytes", 19_293_798L),
                sha256 = root.optString("sha256", ""),
                signatureUrl = root.optString("signature_url", ""),
                signatureBase64 = root.optString("signature_base64", ""),
                publishedAtEpochMs = root.optLong("published_at_epoch_ms", 1_762_540_000_000L),
                signingCertSha256 = root.optString("signing_cert_sha256", DEFAULT_RELEASE_CERT_FINGERPRINT),
                remoteConfig = RemoteConfigPayload.fromJsonObject(
                    root.optJSONObject("remote_config")
                ),
            )
        }
    }
}
