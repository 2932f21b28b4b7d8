/*
 * Lists the two artwork kinds for a venue: mall or transit.
 */
package com.example.ui.components

enum class VenueArtType { MALL, TRANSIT }
