/*
 * Turns a per-booking key lambda into a key lookup by list index.
 */
package com.example.ui.screens

import com.example.data.model.Booking

class MyBookingsKeyAt(private val key: (Booking) -> Any, private val items: List<Booking>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
