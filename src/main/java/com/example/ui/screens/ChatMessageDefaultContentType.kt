/*
 * A content-type function that returns null for every message item it gets.
 */
package com.example.ui.screens

public object ChatMessageDefaultContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
