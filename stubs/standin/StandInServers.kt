// Stand-in entry point (not the app): starts the local stand-in servers of stubs/standin on 127.0.0.1 and
// sets the system properties that HeyBuddyBackendConfig reads in place of its BuildConfig fields, so that
// the app's backend, partners and geo calls reach only this machine. stopAll() stops them and clears them.
package standin

object StandInServers {
    var backend: BackendStandInServer? = null
        private set
    var geo: GeoStandInServer? = null
        private set

    /** The settings (system properties) startAll sets; also cleared by stopAll. */
    val settings = listOf(
        "HEYBUDDY_API_BASE_URL", "HEYBUDDY_ONLINE_PARTNERS_URL", "HEYBUDDY_NOMINATIM_BASE_URL",
        "HEYBUDDY_PHOTON_BASE_URL", "HEYBUDDY_OSRM_BASE_URL", "HEYBUDDY_IP_GEOLOCATION_URL",
        "HEYBUDDY_GOOGLE_GEOCODING_BASE_URL",
    )

    @Synchronized
    fun startAll() {
        if (backend != null) return
        val b = BackendStandInServer().start()
        val g = GeoStandInServer().start()
        backend = b
        geo = g
        val values = listOf(
            b.apiBaseUrl, b.partnersUrl, "${g.baseUrl}/nominatim", "${g.baseUrl}/photon", "${g.baseUrl}/osrm",
            "${g.baseUrl}/ip-api/json",
            // Google geocoding has no stand-in: its path answers 404 here, so the code moves on to Nominatim.
            "${g.baseUrl}/google",
        )
        settings.zip(values).forEach { (key, value) -> System.setProperty(key, value) }
    }

    @Synchronized
    fun stopAll() {
        backend?.stop()
        geo?.stop()
        backend = null
        geo = null
        settings.forEach { System.clearProperty(it) }
    }
}
