/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.ui.screens

object SelectServiceNullContentType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? {
        return null
    }
}
