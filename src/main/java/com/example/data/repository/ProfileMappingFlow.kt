/*
 * Turns a snapshot flow into a profile flow: each collect runs the source afresh and passes every
 * snapshot through ProfileMappingCollector to the caller.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileMappingFlow(
    private val source: Flow<DocumentSnapshot>
) : Flow<UserProfile?> {
    override suspend fun collect(collector: FlowCollector<UserProfile?>) {
        source.collect(ProfileMappingCollector(collector))
    }
}
