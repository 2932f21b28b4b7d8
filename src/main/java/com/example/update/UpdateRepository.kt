/*
 * Produces signed update manifests for a release channel. For the stable channel,
 * fetchLatestManifest first asks the live backend for version JSON on the IO dispatcher. It fills
 * any missing field with built-in defaults, and on any exception it returns a built-in stable
 * manifest. A non-200 reply, the other channels and the simulation scenarios go to
 * buildSignedManifestForChannelAndScenario instead. That builder takes per-channel version data,
 * applies scenario overrides, hashes a payload from downloadManager and signs the result with
 * ApkIntegrityVerifier.
 */
package com.example.update

import com.example.data.remote.HeyBuddyBackendConfig
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * preferences supplies only the default channel, and downloadManager is used only to build the
 * payload whose hash goes into built manifests.
 */
class UpdateRepository(
    private val downloadManager: ApkDownloadManager,
    private val preferences: UpdatePreferences
) {
    // Returns a signed update manifest; the stable channel asks the live backend first
    suspend fun fetchLatestManifest(
        channel: ReleaseChannel = preferences.selectedChannel,
        scenario: UpdateSimulationScenario = UpdateSimulationScenario.LIVE_STABLE_OPTIONAL
    ): UpdateManifest {
        // Runs on Dispatchers.IO because the HTTP call below blocks; the lambda's last value, or
        // an explicit return@withContext, becomes the function's result.
        return withContext(Dispatchers.IO) {
            // Live version metadata request for the stable channel
            if (channel == ReleaseChannel.STABLE) {
                // Any exception thrown inside, whether from connecting, timing out, parsing JSON
                // or signing, lands in the catch below and yields the built-in stable manifest;
                // the scenario argument is not used on this path.
                try {
                    val url = URL(HeyBuddyBackendConfig.liveAppVersionUrl)
                    val conn = url.openConnection() as HttpURLConnection
                    // Connect and read each get their own 4000 ms limit, so a slow server can hold
                    // the call for roughly 8 s before a timeout exception sends control to the
                    // fallback.
                    conn.connectTimeout = 4000
                    conn.readTimeout = 4000
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Accept", "application/json")

                    try {
                        // Only an exact 200 parses the body; any other status runs the finally,
                        // leaves the try and falls through to the scenario builder below, a
                        // different path from the exception fallback.
                        if (conn.responseCode == 200) {
                            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                            val data = JSONObject(responseText)

                            // Each opt call returns the default given here when the key is absent,
                            // so a body of {} still yields a complete stable manifest with
                            // versionCode 18.
                            val liveVersionName = data.optString("latest_version_name", "1.2.0")
                            val liveVersionCode = data.optInt("latest_version_code", 18)
                            val liveApkSize = data.optLong("apk_size_bytes", 17_239_786L)
                            val liveCdnUrl = data.optString("apk_url", "https://live-backend.example/gradio_api/downloads/app-customer-release.apk")
                            val liveSha256 = data.optString("sha256", "1976ccf1efadaefec2e2065b9b7a23301e8d2932351022360cdd9a7cdab890ae")
                            val liveIsMandatory = data.optBoolean("mandatory", false)

                            // optJSONArray returns null when the key is missing or is not an
                            // array, in which case the fixed notes below are used.
                            val notesArray = data.optJSONArray("release_notes")
                            val liveNotes = if (notesArray != null) {
                                MutableList(notesArray.length()) { idx -> notesArray.getString(idx) }
                            } else {
                                listOf("Official Production v1.2.0 Release", "True 0-data start & 1-tap fresh account reset", "Clean 4-tab navigation & 3-tap instant booking", "Verified public venue sessions & 24x7 SOS safety")
                            }

                            // minimumSupportedVersion is fixed at 1 and signatureUrl reuses the
                            // APK URL; publishedAtEpochMs comes from the local clock, so two
                            // fetches carry different timestamps.
                            val rawManifest = UpdateManifest(
                                appId = "heybuddy-customer",
                                applicationId = "com.aistudio.heybuddy.vxqmkr",
                                platform = "android",
                                channel = channel,
                                latestVersion = liveVersionName,
                                versionCode = liveVersionCode,
                                minimumSupportedVersion = 1,
                                mandatory = liveIsMandatory,
                                releaseNotes = liveNotes,
                                apkUrl = liveCdnUrl,
                                apkSizeBytes = liveApkSize,
                                sha256 = liveSha256,
                                signatureUrl = liveCdnUrl,
                                publishedAtEpochMs = System.currentTimeMillis(),
                                signingCertSha256 = "8f4b2e9a7c1d6e3f5a0b9c8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f"
                            )

                            return@withContext ApkIntegrityVerifier.signManifestForRelease(rawManifest)
                        }
                    } finally {
                        // Runs whether parsing returned or threw, so the connection is released
                        // before the catch or the fall-through.
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    // Fallback to a locally built stable manifest when the request fails
                    val fallbackNotes = listOf("Official Production V1.2.0 Release")
                    // Matches the live defaults but carries a single release note and mandatory
                    // false, whatever scenario was requested.
                    val rawManifest = UpdateManifest(
                        appId = "heybuddy-customer",
                        applicationId = "com.aistudio.heybuddy.vxqmkr",
                        platform = "android",
                        channel = channel,
                        latestVersion = "1.2.0",
                        versionCode = 18,
                        minimumSupportedVersion = 1,
                        mandatory = false,
                        releaseNotes = fallbackNotes,
                        apkUrl = "https://live-backend.example/gradio_api/downloads/app-customer-release.apk",
                        apkSizeBytes = 17_239_786L,
                        sha256 = "1976ccf1efadaefec2e2065b9b7a23301e8d2932351022360cdd9a7cdab890ae",
                        signatureUrl = "https://live-backend.example/gradio_api/downloads/app-customer-release.apk",
                        publishedAtEpochMs = System.currentTimeMillis(),
                        signingCertSha256 = "8f4b2e9a7c1d6e3f5a0b9c8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f"
                    )
                    return@withContext ApkIntegrityVerifier.signManifestForRelease(rawManifest)
                }
            }

            // Simulation scenarios, other channels and non-200 responses
            buildSignedManifestForChannelAndScenario(channel, scenario)
        }
    }

    /**
     * Builds a manifest without any network call. Example: BETA with CORRUPTED_CHECKSUM_DRILL
     * keeps 1.1.0-beta.2 and versionCode 110 and changes only sha256.
     */
    fun buildSignedManifestForChannelAndScenario(
        channel: ReleaseChannel,
        scenario: UpdateSimulationScenario = UpdateSimulationScenario.LIVE_STABLE_OPTIONAL
    ): UpdateManifest {
        // Per-channel release definitions
        val (channelVersionName, channelVersionCode, channelApkSize, channelNotes) = when (channel) {
            // Destructured into name, code, APK size and notes; the when is an expression, so it
            // must stay exhaustive and any new ReleaseChannel value needs a branch here.
            ReleaseChannel.STABLE -> Quadruple(
                "1.2.0",
                18,
                17_239_786L,
                listOf("Official Production V1.2.0 Release.", "Zero-mock data with live dispatch engine.", "Improved turn-by-turn road route tracking.", "Important security improvements.")
            )
            ReleaseChannel.BETA -> Quadruple(
                "1.1.0-beta.2",
                110,
                20_552_089L,
                listOf("Beta preview: Multi-stop companion route sharing.", "Faster live radar vector rendering at 60 FPS.", "Enhanced voice check-in prompts during evening sessions.", "Important security improvements.")
            )
            ReleaseChannel.INTERNAL -> Quadruple(
                "1.2.0-internal.4",
                120,
                21_076_377L,
                listOf("Internal QA: Release pipeline telemetry & diagnostics.", "PostGIS + Firestore dual-region dispatch latency tuning.", "Improved live location tracking.", "Important security improvements.")
            )
        }

        // Apply Scenario override parameters
        var finalVersionName = channelVersionName
        var finalVersionCode = channelVersionCode
        var isMandatory = false
        var minimumSupportedVersion = 1
        var customNotes = channelNotes
        var compromiseHash = false

        when (scenario) {
            // Overrides the version whatever the channel: INTERNAL's 1.2.0-internal.4/120 becomes
            // 1.0.6/106 with minimumSupportedVersion 102, while size and notes stay the channel's.
            UpdateSimulationScenario.MANDATORY_SECURITY_HOTFIX -> {
                isMandatory = true
                minimumSupportedVersion = 102
                finalVersionCode = 106
                finalVersionName = "1.0.6"
            }
            // Only the advertised hash changes; version, URLs and payload stay as for the channel.
            UpdateSimulationScenario.CORRUPTED_CHECKSUM_DRILL -> {
                compromiseHash = true
            }
            else -> {}
        }

        // Deterministic payload emulator
        val payloadBytes = downloadManager.buildDeterministicApkPayload(finalVersionCode, finalVersionName)
        // The hash covers the payload built for the final code and name, so under the hotfix it is
        // the 1.0.6/106 payload; apkSizeBytes still comes from the channel rather than from
        // payloadBytes.size.
        val authenticHash = ApkIntegrityVerifier.computeBytesSha256(payloadBytes)

        // Compute sha256 manifest payload
        val manifestSha256 = if (compromiseHash) {
            "00000000000000000000000000000000000000000000000000000000deadbeef"
        } else {
            authenticHash
        }

        // URLs embed channel.id and finalVersionName, for example app-customer-1.0.6.apk under the
        // hotfix. maintenanceMode and its message are set only for MAINTENANCE_WINDOW, with an
        // empty message otherwise, and minRecommendedVersionCode follows finalVersionCode, for
        // example 106.
        val manifestToSign = UpdateManifest(
            appId = "heybuddy-customer",
            applicationId = "com.aistudio.heybuddy.vxqmkr",
            platform = "android",
            channel = channel,
            latestVersion = finalVersionName,
            versionCode = finalVersionCode,
            minimumSupportedVersion = minimumSupportedVersion,
            mandatory = isMandatory,
            releaseNotes = customNotes,
            apkUrl = "https://updates.example/android/customer/${channel.id}/releases/app-customer-$finalVersionName.apk",
            apkSizeBytes = channelApkSize,
            sha256 = manifestSha256,
            signatureUrl = "https://updates.example/android/customer/${channel.id}/releases/app-customer-$finalVersionName.sig",
            publishedAtEpochMs = 1_762_540_000_000L, // Fixed reproducible timestamp
            signingCertSha256 = "8f4b2e9a7c1d6e3f5a0b9c8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f",
            remoteConfig = RemoteConfigPayload(
                maintenanceMode = scenario == UpdateSimulationScenario.MAINTENANCE_WINDOW,
                maintenanceMessage = if (scenario == UpdateSimulationScenario.MAINTENANCE_WINDOW) 
                    "HeyBuddy is performing a 15-minute zero-data-loss database upgrade. Existing bookings and wallet balances are completely safe." 
                else "",
                minRecommendedVersionCode = finalVersionCode
            )
        )

        // Sign the manifest for the device to verify
        val signedManifest = ApkIntegrityVerifier.signManifestForRelease(manifestToSign)

        // Tampered-signature drill: change the APK URL after signing
        if (scenario == UpdateSimulationScenario.TAMPERED_SIGNATURE_DRILL) {
            // The URL is replaced on the already signed copy, so the signature was computed over
            // the updates URL while the returned manifest points elsewhere.
            return signedManifest.copy(apkUrl = "https://malicious-mirror.example.org/heybuddy-tampered.apk")
        }

        return signedManifest
    }

    // Checks whether the URL's host resolves via DNS
    private fun isCdnHostReachable(urlString: String): Boolean {
        // Resolves only the host name. A URI without a host returns false, and a malformed URL or
        // a failed lookup throws and also returns false; the lookup blocks, so callers belong off
        // the main thread.
        return try {
            val host = URI(urlString).host ?: return false
            InetAddress.getByName(host)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Lets the when above return four differently typed values at once; destructuring works
     * through the componentN functions a data class provides.
     */
    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
