/*
 * Turns a per-booking content-type lambda into a lookup by list index.
 */
package com.example.ui.screens

import com.example.data.model.Booking

class MyBookingsContentTypeAt(private val contentType: (Booking) -> Any?, private val items: List<Booking>) : (Int) -> Any? {
    /**
     * Reads items[index] directly, so index must be between 0 and items.size - 1.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
