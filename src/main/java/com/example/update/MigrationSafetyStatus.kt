/*
 * Records, for one update, the versions involved and whether user data survived.
 */
package com.example.update

data class MigrationSafetyStatus(
    val previousVersionCode: Int,
    val targetVersionCode: Int,
    val schemaVersion: Int,
    val userDataPreserved: Boolean,
    val summary: String
)
