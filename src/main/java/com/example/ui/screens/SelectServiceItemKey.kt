/*
 * Returns the key of the item at the given index.
 */
package com.example.ui.screens

class SelectServiceItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
