package com.example.ui.theme

/**
 * Simplified Light / Dark appearance selection.
 * The user chooses EXACTLY ONE of:
 *  - SYSTEM → automatically follows the OS setting
 *  - LIGHT  → manual override to warm ivory daylight theme
 *  - DARK   → manual override to obsidian night theme
 */
enum class AppThemeMode(val title: String, val subtitle: String) {
    /**
     * Constant names are persisted by name and matched back on load, so renaming one silently
     * resets saved choices to SYSTEM.
     */
    SYSTEM(
        "Use device settings",
        "Automatically switch between Light & Dark based on phone theme"
    ),
    LIGHT(
        "Light Mode",
        "Warm ivory background with crisp daylight cards"
    ),
    DARK(
        "Dark Mode",
        "Zomato-style obsidian dark surfaces for low-light comfort"
    )
}
