/*
 * Cold flow that collects the snapshot upstream through an OnlineBuddiesCollector, so each
 * snapshot becomes one emitted list of online buddy profiles.
 */
package com.example.data.repository

import com.example.data.model.BuddyProfile
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OnlineBuddiesFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<BuddyProfile>> {
    override suspend fun collect(collector: FlowCollector<List<BuddyProfile>>) {
        upstream.collect(OnlineBuddiesCollector(collector))
    }
}
