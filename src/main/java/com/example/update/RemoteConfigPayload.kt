/*
 * Holds remote config values and converts them to and from org.json objects. toJsonObject writes
 * each field under a snake_case key, and fromJsonObject reads the same keys back. A missing or
 * unusable value falls back to the constructor default, and a null object yields an all-default
 * payload.
 */
package com.example.update

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Remote feature flags and status text, with defaults used when a value is missing.
 */
data class RemoteConfigPayload(
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = "",
    val minRecommendedVersionCode: Int = 100,
    val liveTrackingHighPrecisionEnabled: Boolean = true,
    val instantUpiSettlementEnabled: Boolean = true,
    val disabledServiceIds: List<String> = emptyList(),
    val statusBannerText: String = "All hyperlocal companion & assistance services operating normally."
) {
    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("maintenance_mode", maintenanceMode)
            put("maintenance_message", maintenanceMessage)
            put("min_recommended_version_code", minRecommendedVersionCode)
            put("live_tracking_high_precision_enabled", liveTrackingHighPrecisionEnabled)
            put("instant_upi_settlement_enabled", instantUpiSettlementEnabled)
            // The list is wrapped as a JSON array, which the loop in fromJsonObject reads back
            // entry by entry.
            put("disabled_service_ids", JSONArray(disabledServiceIds))
            put("status_banner_text", statusBannerText)
        }
    }

    companion object {
        fun fromJsonObject(obj: JSONObject?): RemoteConfigPayload {
            if (obj == null) return RemoteConfigPayload()
            val disabled = mutableListOf<String>()
            // optJSONArray gives null when the key is absent or not an array, so disabled stays
            // empty.
            val arr = obj.optJSONArray("disabled_service_ids")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // optString is read once per index, so the list keeps the array's length and
                    // order.
                    disabled.add(arr.optString(i))
                }
            }
            // These fallbacks repeat the constructor defaults, so a change to one should be made
            // to both; for example, a missing "min_recommended_version_code" gives 100 either way.
            return RemoteConfigPayload(
                maintenanceMode = obj.optBoolean("maintenance_mode", false),
                maintenanceMessage = obj.optString("maintenance_message", ""),
                minRecommendedVersionCode = obj.optInt("min_recommended_version_code", 100),
                liveTrackingHighPrecisionEnabled = obj.optBoolean("live_tracking_high_precision_enabled", true),
                instantUpiSettlementEnabled = obj.optBoolean("instant_upi_settlement_enabled", true),
                disabledServiceIds = disabled,
                statusBannerText = obj.optString("status_banner_text", "All hyperlocal companion & assistance services operating normally.")
            )
        }
    }
}
