/*
 * Lets an item-based content-type function be called by index: invoke reads items[index] and
 * passes it to contentType.
 */
package com.example.ui.screens

public class ChatMessageItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
