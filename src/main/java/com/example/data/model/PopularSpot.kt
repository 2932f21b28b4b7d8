/*
 * Value record for a meeting spot, its default service id and color.
 */
package com.example.data.model

data class PopularSpot(
    val id: String,
    val title: String,
    val subtitle: String,
    val defaultServiceId: String,
    val address: String,
    val accentColorHex: Long
)
