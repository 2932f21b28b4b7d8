package com.example

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Application-level class that makes sure a FirebaseApp exists when the app starts.
 */
class HeyBuddyApplication : Application() {
    
    override fun onCreate() {
        super.onCreate()
        initFirebase()
    }

    private fun initFirebase() {
        try {
            // getApps lists apps already created, for example by the provider that reads
            // google-services config. Only an empty list triggers the fallback.
            val existingApps = FirebaseApp.getApps(this)
            if (existingApps.isEmpty()) {
                // No app was set up by the GoogleServices provider,
                // so initialize one with programmatic fallback options.
                val options = FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APP_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setStorageBucket("YOUR_FIREBASE_PROJECT_ID.appspot.com")
                    .build()
                // Passing no name makes this the default app. Creating the default app twice
                // throws, so the emptiness check above must stay.
                FirebaseApp.initializeApp(this, options)
                Log.i("HeyBuddyApp", "FirebaseApp initialized programmatically with fallback options.")
            } else {
                Log.i("HeyBuddyApp", "FirebaseApp initialized via GoogleServices provider.")
            }
        } catch (e: Exception) {
            // Init failures are only logged, so startup continues and later Firebase calls may
            // fail instead.
            Log.e("HeyBuddyApp", "FirebaseApp programmatic init: ${e.message}", e)
        }
    }
}
