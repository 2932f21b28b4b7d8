package com.example.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Small in-memory + SharedPreferences backed store for appearance.
 * Drives both Material3 schemes AND all the adaptive `buddy*` color accessors.
 */
object HeyBuddyThemeController {

    private const val PREFS_NAME = "heybuddy_appearance_prefs"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_DYNAMIC_COLOR = "use_dynamic_color"

    /**
     * This is set before the read, so a load that throws is never retried and preferences load at
     * most once per process.
     */
    private var initialized = false

    /** Current theme mode selected by the user (defaults to SYSTEM) */
    var themeMode by mutableStateOf(AppThemeMode.SYSTEM)
        private set

    /** Whether dynamic color is enabled (persisted preference) */
    var useDynamicColor by mutableStateOf(false)
        private set

    /** Whether the app is currently rendering in dark mode (used by adaptive accessors) */
    var isDarkActive by mutableStateOf(false)
        /**
         * HeyBuddyTheme writes this on every composition. Under SYSTEM it is only accurate after
         * that pass has run.
         */
        internal set

    /** Ephemeral trigger to show the Appearance bottom sheet */
    var showAppearanceSheet by mutableStateOf(false)

    /** Counter bumped by replayLaunchAnimation() */
    var launchSplashReplayCounter by mutableIntStateOf(0)
        private set

    val isDarkEffective: Boolean get() = isDarkActive

    fun ensureInitialized(context: Context) {
        if (initialized) return
        initialized = true
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val modeName = prefs.getString(KEY_THEME_MODE, "SYSTEM")
            // An unknown or missing stored name falls back to SYSTEM instead of throwing as
            // valueOf would.
            themeMode = AppThemeMode.entries.find { it.name == modeName } ?: AppThemeMode.SYSTEM
            useDynamicColor = prefs.getBoolean(KEY_DYNAMIC_COLOR, false)
        } catch (_: Throwable) { }
    }

    fun selectThemeMode(context: Context, mode: AppThemeMode) {
        themeMode = mode
        when (mode) {
            // LIGHT and DARK flip the accessors at once. SYSTEM keeps the previous value until
            // HeyBuddyTheme resolves it.
            AppThemeMode.LIGHT -> isDarkActive = false
            AppThemeMode.DARK -> isDarkActive = true
            // SYSTEM: resolved by HeyBuddyTheme from the device setting
            AppThemeMode.SYSTEM -> Unit
        }
        // apply() writes asynchronously. If persisting fails, the in-memory choice still holds for
        // this session.
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_THEME_MODE, mode.name)
                .apply()
        } catch (_: Throwable) { }
    }

    /**
     * This is based on what is shown, so from SYSTEM it leaves SYSTEM and pins the opposite of the
     * current look.
     */
    fun toggleLightDarkQuick(context: Context) {
        selectThemeMode(context, if (isDarkActive) AppThemeMode.LIGHT else AppThemeMode.DARK)
    }

    fun setDynamicColorEnabled(context: Context, enabled: Boolean) {
        useDynamicColor = enabled
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DYNAMIC_COLOR, enabled)
                .apply()
        } catch (_: Throwable) { }
    }

    fun replayLaunchAnimation() {
        launchSplashReplayCounter++
    }
}
