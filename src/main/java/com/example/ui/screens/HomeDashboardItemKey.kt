/*
 * Turns an index into the key of the item at that position.
 */
package com.example.ui.screens

class HomeDashboardItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
