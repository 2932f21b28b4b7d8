/*
 * Draws one message row: invoke takes the ChatMessage at index and passes its sender name, text
 * and isFromCustomer flag to ChatBubble, in that order.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.model.ChatMessage

public class ChatMessageItemContent(
  private val items: List<ChatMessage>
) {
  @Composable
  public fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    val msg: ChatMessage = items[index]
    ChatBubble(
      msg.senderName,
      msg.text,
      msg.isFromCustomer
    )
  }
}
