package com.example.ui.state

import android.content.Context
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

/** Skipping sign-in on a fresh install leaves no Firebase session behind (e.g. one restored from a backup). */
object FreshInstallFirebaseExit {
    fun ensureSignedOutForFreshInstall(context: Context) {
        try {
            Firebase.auth.signOut()
        } catch (e: Exception) {
            Log.w("FreshInstallFirebaseExit", "Sign-out on skip failed: ${e.message}")
        }
    }
}
