/*
 * Content-type function that returns null for any item it is given.
 */
package com.example.ui.screens

object MyBookingsNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
