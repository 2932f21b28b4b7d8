package com.example.ui.components

// ─── Saved Address Book ─────────────────────────────────────────────────────
// Persisted by SavedAddressStore to its own SharedPreferences file via JSON.

data class SavedUserAddress(
    val id: String,
    val label: String,           // e.g., "Home" or a place title
    val fullAddress: String,
    val phoneNumber: String,
    val latitude: Double,
    val longitude: Double
)
