package com.example.data.repository

import com.example.data.model.Booking
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

/**
 * Maps a raw [QuerySnapshot] of bookings to typed [Booking] objects,
 * sorted in-memory newest-first.
 */
private fun QuerySnapshot.toSortedBookings(): List<Booking> =
    toObjects(
        Booking::class.java,
        DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
    ).sortedByDescending { it.createdAt ?: Timestamp(0, 0) }
