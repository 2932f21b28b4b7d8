/*
 * Starts the activity drawing edge to edge, makes sure a default FirebaseApp exists, and then sets
 * App, the themed root composable, as its Compose content.
 */
package com.example

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import com.example.ui.theme.HeyBuddyTheme
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Ensure Firebase is initialized before Compose is rendered
        // (though HeyBuddyApplication.onCreate already does this)
        ensureFirebaseInitialized()

        setContent {
            App()
        }
    }
    
    /**
     * Builds and registers a FirebaseApp from the fixed options below only when none is registered
     * yet; if one already exists, nothing happens.
     */
    private fun ensureFirebaseInitialized() {
        try {
            val existingApps = FirebaseApp.getApps(this)
            if (existingApps.isEmpty()) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APP_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setStorageBucket("YOUR_FIREBASE_PROJECT_ID.appspot.com")
                    .build()
                FirebaseApp.initializeApp(this, options)
            }
        } catch (e: Exception) {
            // Any exception from the check or the setup is logged and swallowed, so onCreate still
            // goes on to set the content.
            Log.e("MainActivity", "Firebase fallback init: ${e.message}", e)
        }
    }
}

/** The app's root: the HeyBuddy theme around the root composable. */
@Composable
fun App() {
    HeyBuddyTheme { HeyBuddyRootApp() }
}
