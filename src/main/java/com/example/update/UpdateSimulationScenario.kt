/*
 * Lists the simulation drills the update flow can run, each with a display title and subtitle. The
 * manifest builder changes its output only for MANDATORY_SECURITY_HOTFIX, MAINTENANCE_WINDOW,
 * TAMPERED_SIGNATURE_DRILL and CORRUPTED_CHECKSUM_DRILL.
 */
package com.example.update

enum class UpdateSimulationScenario(
    val title: String,
    val subtitle: String
) {
    LIVE_STABLE_OPTIONAL(
        title = "Stable Production Release",
        subtitle = "Official Production Release · Verified Build"
    ),
    /**
     * The 102 in the subtitle matches the minimumSupportedVersion the builder sets for this drill.
     */
    MANDATORY_SECURITY_HOTFIX(
        title = "Mandatory Hotfix v1.0.6",
        subtitle = "Min supported version 102 · Requires update before booking"
    ),
    MAINTENANCE_WINDOW(
        title = "Backend Maintenance Mode",
        subtitle = "Critical dispatch & database maintenance notification"
    ),
    /**
     * The manifest builder makes no change for this drill, so its manifest equals
     * LIVE_STABLE_OPTIONAL's.
     */
    INTERRUPTED_DOWNLOAD_DRILL(
        title = "Interrupted Download (50% Resume)",
        subtitle = "Simulates network drop at 9.2 MB to test HTTP Range / .apk.part recovery"
    ),
    TAMPERED_SIGNATURE_DRILL(
        title = "Tampered Manifest Signature",
        subtitle = "Simulates MITM manifest modification to test ECDSA rejection"
    ),
    CORRUPTED_CHECKSUM_DRILL(
        title = "Corrupted APK SHA-256 Mismatch",
        subtitle = "Simulates altered APK bytes to test SHA-256 verification & auto-cleanup"
    )
}
