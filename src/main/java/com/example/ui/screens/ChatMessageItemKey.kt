/*
 * Lets an item-based key function be called by index: invoke reads items[index], then applies key.
 */
package com.example.ui.screens

public class ChatMessageItemKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
