// Stand-in for Firebase's FirebaseOptions (Firebase is served by no registry here): the project settings
// that FirebaseApp.initializeApp takes, with the builder calls the app makes.
package com.google.firebase

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String?,
    val projectId: String?,
    val storageBucket: String?
) {
    class Builder {
        private var applicationId = ""
        private var apiKey: String? = null
        private var projectId: String? = null
        private var storageBucket: String? = null

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setProjectId(value: String?) = apply { projectId = value }
        fun setStorageBucket(value: String?) = apply { storageBucket = value }

        fun build(): FirebaseOptions {
            require(applicationId.isNotBlank()) { "ApplicationId must be set." }
            return FirebaseOptions(applicationId, apiKey, projectId, storageBucket)
        }
    }
}
