/*
 * Lists the release channels an update can come from. Each channel has a lookup id, a display
 * label and the manifest path for that channel's latest release.
 */
package com.example.update

enum class ReleaseChannel(
    val id: String,
    val displayName: String,
    val manifestPath: String
) {
    STABLE(
        id = "stable",
        displayName = "Stable",
        manifestPath = "/android/customer/stable/latest.json"
    ),
    BETA(
        id = "beta",
        displayName = "Beta Preview",
        manifestPath = "/android/customer/beta/latest.json"
    ),
    INTERNAL(
        id = "internal",
        displayName = "Internal QA",
        manifestPath = "/android/customer/internal/latest.json"
    );

    /**
     * The id is trimmed and compared without regard to case, so " Beta " resolves to BETA and
     * "INTERNAL" resolves to INTERNAL.
     */
    companion object {
        /** Unknown ids fall back to STABLE. */
        fun fromId(id: String): ReleaseChannel =
            entries.find { it.id.equals(id.trim(), ignoreCase = true) } ?: STABLE
    }
}
