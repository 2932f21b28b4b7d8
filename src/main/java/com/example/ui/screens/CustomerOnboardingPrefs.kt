package com.example.ui.screens

import android.content.Context

object CustomerOnboardingPrefs {

    /**
     * Renaming either constant orphans the stored flag, so every existing user would see the
     * walkthrough again.
     */
    const val PREFS_NAME = "heybuddy_customer_prefs"
    const val KEY_HAS_SEEN_ONBOARDING = "has_seen_customer_onboarding"

    /**
     * Returns true if the user has already completed the customer walkthrough.
     * Returns false if SharedPreferences cannot be read (safe default — will show
     * the walkthrough rather than silently skipping it).
     */
    fun hasSeenOnboarding(context: Context): Boolean {
        return try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_HAS_SEEN_ONBOARDING, false)
        } catch (_: Exception) {
            // Any read failure counts as not seen, so the walkthrough shows rather than being
            // skipped.
            false
        }
    }

    /**
     * Persists that the user has seen the walkthrough. Uses
     * SharedPreferences.Editor.apply (async, fire-and-forget), so the UI
     * does not block on the write.
     */
    fun markOnboardingSeen(context: Context) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HAS_SEEN_ONBOARDING, true)
                .apply()
        } catch (_: Exception) {
            // Swallow unexpected errors – the user will see the walkthrough
            // one extra time at worst, which is a safe failure mode.
        }
    }

    /**
     * Clears the onboarding-seen flag so the walkthrough is shown again.
     */
    fun resetOnboarding(context: Context) {
        // Writing false reads the same as a missing key, because hasSeenOnboarding defaults to
        // false.
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HAS_SEEN_ONBOARDING, false)
                .apply()
        } catch (_: Exception) {
            // ignore
        }
    }
}
