package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Draws one thread row; items must be the same list the lazy list was sized from, since index
 * reads it directly.
 */
public class ChatHubItemContent(
  private val items: List<ConversationThreadSummary>,
  private val onSelectThread: Function1<String, Unit>,
  private val selectedThread: MutableState<ConversationThreadSummary?>
) {
  @Composable
  public fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    val thread: ConversationThreadSummary = items[index]
    // Opening a row reports the thread id and remembers it as the selected thread
    ConversationHubRowCard(
      thread,
      { onSelectThread(thread.threadId); selectedThread.value = thread }
    )
  }
}
