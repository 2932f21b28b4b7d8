/*
 * Resolves whether the app renders dark, using the user's stored mode or, for SYSTEM, the device
 * setting, and wraps content in the matching Material3 scheme. HeyBuddyTheme first loads persisted
 * preferences through the controller, then computes the effective dark flag. It writes that flag
 * to HeyBuddyThemeController.isDarkActive, which every adaptive buddy* getter reads, so Material
 * colors and buddy* colors follow the same choice. Many scheme slots use the same hex values as
 * the buddy* getters' light or dark branches.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/* =========================================================
 *   HEY BUDDY ADAPTIVE PREMIUM LIGHT / DARK SCHEMES
 * ========================================================= */

private fun buildLightColorScheme(): ColorScheme = lightColorScheme(
    primary            = Color(0xFFF59E0B),    // amber
    onPrimary          = Color(0xFF18181B),    // dark ink (readable on amber)
    primaryContainer   = Color(0xFFFFF3D6),    // soft cream amber
    onPrimaryContainer = Color(0xFF18181B),

    secondary          = Color(0xFF16A34A),    // emerald
    onSecondary        = Color.White,
    secondaryContainer = Color(0xFFDCFCE7),
    onSecondaryContainer = Color(0xFF16A34A),

    tertiary           = Color(0xFF2563EB),    // blue
    onTertiary         = Color.White,
    tertiaryContainer  = Color(0xFFDBEAFE),
    onTertiaryContainer = Color(0xFF2563EB),

    background         = Color(0xFFFAF8F5),    // warm ivory instead of pure white
    onBackground       = Color(0xFF18181B),
    surface            = Color(0xFFFFFFFF),
    onSurface          = Color(0xFF18181B),
    surfaceVariant     = Color(0xFFF8F7F4),
    onSurfaceVariant   = Color(0xFF64748B),
    error              = Color(0xFFDC2626),
    onError            = Color.White,
    errorContainer     = Color(0xFFFEE2E2),
    onErrorContainer   = Color(0xFFDC2626),
    outline            = Color(0xFFE2E8F0)
)

/**
 * Values mirror the dark branches of the buddy* getters, e.g. background 0E1015 equals
 * buddyWarmIvory when dark is active; change both together or Material components and buddy*
 * colors will disagree.
 */
private fun buildDarkColorScheme(): ColorScheme = darkColorScheme(
    primary            = Color(0xFFFBBF24),    // brightened amber stays visible in dark
    onPrimary          = Color(0xFF18181B),
    primaryContainer   = Color(0xFF2B2212),    // burnt amber container
    onPrimaryContainer = Color(0xFFFFF3D6),

    secondary          = Color(0xFF4ADE80),
    onSecondary        = Color(0xFF0A2012),
    secondaryContainer = Color(0xFF112A1E),
    onSecondaryContainer = Color(0xFF86EFAC),

    tertiary           = Color(0xFF60A5FA),
    onTertiary         = Color(0xFF0A192F),
    tertiaryContainer  = Color(0xFF13223B),
    onTertiaryContainer = Color(0xFFBFDBFE),

    background         = Color(0xFF0E1015),    // obsidian background
    onBackground       = Color(0xFFF8FAFC),    // near-white ink

    surface            = Color(0xFF171A22),    // soft raised surface (dark cards)
    onSurface          = Color(0xFFF8FAFC),

    surfaceVariant     = Color(0xFF212632),
    onSurfaceVariant   = Color(0xFF94A3B8),

    error              = Color(0xFFF87171),
    onError            = Color(0xFF2D0A0E),
    errorContainer     = Color(0xFF2F1418),
    onErrorContainer   = Color(0xFFFECACA),
    outline            = Color(0xFF2B313F)
)

@Composable
fun HeyBuddyTheme(
    content: @Composable () -> Unit
) {
    // ensureInitialized returns at once after its first call, so repeated recompositions cost
    // nothing; it must run before themeMode is read so the first frame uses the persisted mode.
    val context = LocalContext.current
    // Make sure persisted preferences are loaded
    HeyBuddyThemeController.ensureInitialized(context)

    // Re-evaluated when the device setting changes, which only matters in SYSTEM mode.
    val systemInDark = isSystemInDarkTheme()
    // Reading this snapshot state subscribes the composable, so selectThemeMode triggers
    // recomposition.
    val mode = HeyBuddyThemeController.themeMode

    // Example: SYSTEM with device dark gives true; LIGHT gives false even when the device is dark.
    val darkEffective = when (mode) {
        AppThemeMode.SYSTEM -> systemInDark      // follow the device setting
        AppThemeMode.LIGHT  -> false
        AppThemeMode.DARK   -> true
    }

    // Publish active state so every adaptive buddy* accessor recomposes
    HeyBuddyThemeController.isDarkActive = darkEffective

    // The write above lets content composed in this same pass read the new value; this repeats it
    // once the composition is applied.
    SideEffect {
        // re-apply the active state after composition commits
        HeyBuddyThemeController.isDarkActive = darkEffective
    }

    // A new scheme object is built on each recomposition from darkEffective.
    MaterialTheme(
        colorScheme = if (darkEffective) buildDarkColorScheme() else buildLightColorScheme(),
        typography = typography,
        content = content
    )
}
