package com.example.update

/**
 * How an update reaches the device: the APK downloaded and installed in the app, or the APK URL
 * handed to the store/browser. The id is what UpdatePreferences stores.
 */
enum class DistributionMode(val id: String, val displayName: String) {
    DIRECT_WEBSITE_APK("direct_website_apk", "Direct website APK"),
    PLAY_STORE_COMPLIANT("play_store_compliant", "Play Store compliant")
}
