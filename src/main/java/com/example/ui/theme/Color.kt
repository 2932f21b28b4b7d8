package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/* =========================================================
 * Adaptive palette — colors flip based on effective dark/light
 *
 * LIGHT: cream/ivory backgrounds, dark ink text, amber brand
 * DARK : obsidian surfaces, light ink, amber brand glowing
 * ========================================================= */

// Core brand amber — brightened slightly in dark mode for visibility
val buddyAmber: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFFFBBF24) else Color(0xFFF59E0B)
/**
 * Every accessor here is a getter that re-reads isDarkActive on each access. That flag is snapshot
 * state, so composables reading these recompose when the mode flips. A value copied into a plain
 * val keeps its old color.
 */
val buddyAmberBright: Color get() = Color(0xFFFBBF24)
/**
 * In dark mode this resolves to the same color as buddyAmber and buddyAmberBright.
 */
val buddyAmberDeep: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFFFBBF24) else Color(0xFFD97706)
val buddyDarkInk: Color get() = Color(0xFF18181B)

// Surfaces
val buddyCream: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF2B2212) else Color(0xFFFFF3D6)
val buddyCreamLight: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF221C11) else Color(0xFFFFFBEB)

/** Warm ivory background: adapts → near-black in dark mode */
val buddyWarmIvory: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF0E1015) else Color(0xFFFAF8F5)
/**
 * These values mirror the Material schemes in Theme.kt, for example dark surface 0xFF171A22.
 * Change both places together.
 */
val buddySurfaceWhite: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF171A22) else Color(0xFFFFFFFF)
val buddyCardSoft: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF212632) else Color(0xFFF8F7F4)

// Typography
val buddyCharcoal: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFFF8FAFC) else Color(0xFF18181B)
val buddySlate: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF94A3B8) else Color(0xFF64748B)
val buddyBorder: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF2B313F) else Color(0xFFE2E8F0)

// Semantic feedback colors — brightened for dark mode
val buddyEmerald: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF4ADE80) else Color(0xFF16A34A)
val buddyMintSoft: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF112A1E) else Color(0xFFDCFCE7)
val buddyCrimson: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFFF87171) else Color(0xFFDC2626)
val buddyCrimsonSoft: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF2F1418) else Color(0xFFFEE2E2)
val buddyBlue: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF60A5FA) else Color(0xFF2563EB)
val buddyBlueSoft: Color get() = if (HeyBuddyThemeController.isDarkActive) Color(0xFF13223B) else Color(0xFFDBEAFE)
