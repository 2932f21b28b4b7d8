/*
 * Blocking DNS lookup of the Firestore host; any exception makes it return false.
 */
package com.example.data.repository

import java.net.InetAddress

private fun canResolveCloudHost(): Boolean {
    return try {
        InetAddress.getByName("firestore.googleapis.com")
        true
    } catch (_: Exception) {
        false
    }
}
