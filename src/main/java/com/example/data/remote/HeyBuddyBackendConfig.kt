/*
 * Resolves the app's endpoint URLs and API keys at runtime, each through one lookup order: a
 * non-blank JVM system property wins, then a usable BuildConfig field, then a built-in default.
 * The values are getters rather than stored fields, so every access repeats the lookup and sees
 * the current system properties instead of a cached value. Derived values, the map provider label
 * and the custom-configuration flag, are computed from those same getters on each read. A fixed
 * list, built once, describes the four related repositories for display.
 */
package com.example.data.remote

import com.example.BuildConfig

/**
 * Runtime connectivity configuration for the HeyBuddy ecosystem.
 *
 * Endpoints and keys are read from BuildConfig fields, with built-in defaults.
 * The ecosystem consists of these repositories:
 *   1.  `heybuddy-customer-app`: Customer mobile app.
 *   2.  `heybuddy-buddy-app`: Buddy companion partner app.
 *   3.  `heybuddy-web`: Public landing site & direct APK download portal.
 *   4.  `heybuddy-admin`: Operations & safety admin console.
 */
object HeyBuddyBackendConfig {

    // Repository identifiers
    const val PRODUCT_REPO_ID = "heybuddy-customer-app"
    /**
     * These constants are compile-time values and are reused as the repoName entries in
     * connectedEcosystemNodes.
     */
    const val BUDDY_PARTNER_REPO_ID = "heybuddy-buddy-app"
    const val PUBLIC_WEB_REPO_ID = "heybuddy-web"
    const val WEB_ADMIN_REPO_ID = "heybuddy-admin"

    // Endpoint URLs, overridable through BuildConfig fields
    val apiBaseUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_API_BASE_URL",
            defaultValue = "https://backend.example/gradio_api/api/v1"
        )

    val wsDispatchUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_WS_DISPATCH_URL",
            defaultValue = "wss://dispatch.example/v1/stream"
        )

    val updateManifestUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_UPDATE_MANIFEST_URL",
            defaultValue = "https://updates.example/android/customer/stable.json"
        )

    val liveAppVersionUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_LIVE_APP_VERSION_URL",
            defaultValue = "https://live-backend.example/gradio_api/api/v1/app/version"
        )

    val merchantUpiVpa: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_MERCHANT_UPI_VPA",
            defaultValue = "merchant.escrow@axis"
        )

    /**
     * The empty default means an unset key reads as an empty string, which the isNotBlank checks
     * in activeMapProviderLabel and isCustomApiConfigured treat as absent.
     */
    val razorpayKeyId: String
        get() = readBuildConfigSecret(
            fieldName = "RAZORPAY_KEY_ID",
            defaultValue = ""
        )

    val googleMapsApiKey: String
        get() = readBuildConfigSecret(
            fieldName = "GOOGLE_MAPS_API_KEY",
            defaultValue = ""
        )

    val olaMapsApiKey: String
        get() = readBuildConfigSecret(
            fieldName = "OLA_MAPS_API_KEY",
            defaultValue = ""
        )

    val mapboxAccessToken: String
        get() = readBuildConfigSecret(
            fieldName = "MAPBOX_ACCESS_TOKEN",
            defaultValue = ""
        )

    // Geo services and the partners list, read the same way (no trailing slash on the bases)
    val nominatimBaseUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_NOMINATIM_BASE_URL",
            defaultValue = "https://nominatim.openstreetmap.org"
        )

    val photonBaseUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_PHOTON_BASE_URL",
            defaultValue = "https://photon.komoot.io"
        )

    val osrmBaseUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_OSRM_BASE_URL",
            defaultValue = "https://router.project-osrm.org"
        )

    val ipGeolocationUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_IP_GEOLOCATION_URL",
            defaultValue = "http://ip-api.com/json"
        )

    val googleGeocodingBaseUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_GOOGLE_GEOCODING_BASE_URL",
            defaultValue = "https://maps.googleapis.com"
        )

    val onlinePartnersUrl: String
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_ONLINE_PARTNERS_URL",
            defaultValue = "https://companion-live-backend.example/gradio_api/api/v1/partners/online"
        )

    /**
     * Picks a label by priority, so the first non-blank key of the three wins; with only the
     * second and third keys set, the second key's label is returned, and with none set the generic
     * label is used.
     */
    val activeMapProviderLabel: String
        get() = when {
            googleMapsApiKey.isNotBlank() -> "Google Maps Live Street"
            olaMapsApiKey.isNotBlank() -> "Ola Maps Live Street"
            mapboxAccessToken.isNotBlank() -> "Mapbox Live Street"
            else -> "Live Street Maps"
        }

    /**
     * Reads the API base URL again with an empty default instead of using apiBaseUrl, because
     * apiBaseUrl falls back to a non-blank built-in URL and would always count as set; the result
     * is true if that override or any key is present.
     */
    val isCustomApiConfigured: Boolean
        get() = readBuildConfigSecret(
            fieldName = "HEYBUDDY_API_BASE_URL",
            defaultValue = ""
        ).isNotBlank() ||
                razorpayKeyId.isNotBlank() ||
                googleMapsApiKey.isNotBlank() ||
                olaMapsApiKey.isNotBlank() ||
                mapboxAccessToken.isNotBlank()

    /**
     * Ecosystem infrastructure registry metadata.
     */
    data class EcosystemNodeStatus(
        val repoName: String,
        val roleTitle: String,
        val techStack: String,
        val syncChannel: String
    )

    /**
     * Unlike the getters above, this list is built once when the object initializes; its entries
     * are fixed text and read no configuration.
     */
    val connectedEcosystemNodes = listOf(
        EcosystemNodeStatus(
            repoName = PRODUCT_REPO_ID,
            roleTitle = "Customer Mobile App (Active Repo)",
            techStack = "Kotlin · Jetpack Compose · Live GPS · Firestore",
            syncChannel = "Publishes Public Meeting Pin & 4-Digit Start OTP"
        ),
        EcosystemNodeStatus(
            repoName = BUDDY_PARTNER_REPO_ID,
            roleTitle = "Buddy / Companion Partner App",
            techStack = "Separate Repo · Shared Firestore & Go/Rust PostGIS Dispatch Stream",
            syncChannel = "Subscribes to Spatial Cell Ring, Streams Live Buddy Bearing & Verifies OTP"
        ),
        EcosystemNodeStatus(
            repoName = PUBLIC_WEB_REPO_ID,
            roleTitle = "Public Landing & Direct APK Portal",
            techStack = "Next.js 16 · AWS S3 + CloudFront Signed APK Distribution",
            syncChannel = "Serves Direct APK Downloads & SHA-256 Self-Update Manifests"
        ),
        EcosystemNodeStatus(
            repoName = WEB_ADMIN_REPO_ID,
            roleTitle = "Operations & Safety Admin Console",
            techStack = "Next.js 16 · Go + PostgreSQL/PostGIS + Firestore Rules",
            syncChannel = "Live City Heatmaps, Buddy KYC, 80/20 Escrow Payouts & SOS Incident Desk"
        )
    )

    // Reads a String field of BuildConfig by reflection; falls back to defaultValue
    // when the field is missing, empty or still the "YOUR_API_KEY" placeholder.
    // A non-blank system property of the same name overrides the field (the start command and
    // the tests point the endpoints at the local stand-ins of stubs/ this way).
    private fun readBuildConfigSecret(
        fieldName: String,
        defaultValue: String
    ): String {
        // Checked first, so a system property overrides even a real BuildConfig value; it is
        // trimmed, and a blank property is skipped rather than returned.
        System.getProperty(fieldName)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        // runCatching turns a missing field or any reflection failure into defaultValue, so a
        // build whose BuildConfig lacks the field still gets a value.
        return runCatching {
            // Looking the field up by name at runtime lets this code compile even when BuildConfig
            // declares none of these fields.
            val field = BuildConfig::class.java.getDeclaredField(fieldName)
            field.isAccessible = true
            // get(null) reads the static field; a null or non-String value becomes an empty string
            // through the safe cast and orEmpty, and then falls to the default.
            val value = (field.get(null) as? String)?.trim().orEmpty()
            // For example, a field holding "  YOUR_API_KEY " is trimmed to the placeholder and
            // replaced by defaultValue, as is a blank field.
            value.takeIf { it.isNotBlank() && it != "YOUR_API_KEY" } ?: defaultValue
        }.getOrDefault(defaultValue)
    }
}
