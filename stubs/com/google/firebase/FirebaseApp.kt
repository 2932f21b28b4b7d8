// Stand-in for Firebase's FirebaseApp (Firebase is served by no registry here): a process-wide registry of
// named apps. The first initializeApp without a name creates the default app; a second one throws.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(
    val name: String,
    val applicationContext: Context,
    val options: FirebaseOptions
) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = linkedMapOf<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            initializeApp(context, options, DEFAULT_APP_NAME)

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
            synchronized(apps) {
                check(name !in apps) { "FirebaseApp name $name already exists!" }
                FirebaseApp(name, context.applicationContext ?: context, options).also { apps[name] = it }
            }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) {
            apps[DEFAULT_APP_NAME] ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
        }
    }
}
