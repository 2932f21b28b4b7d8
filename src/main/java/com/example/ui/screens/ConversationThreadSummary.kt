/*
 * An immutable data class holding what one thread row shows; statusCategory links the thread to a
 * ChatFilterTab value.
 */
package com.example.ui.screens

data class ConversationThreadSummary(
    val threadId: String,
    val companionName: String,
    val serviceLabel: String,
    val serviceEmoji: String,
    val tagBgHex: Long,
    val tagTextHex: Long,
    val avatarColorHex: Long,
    val lastMessage: String,
    val timestampLabel: String,
    val statusCategory: ChatFilterTab,
    val statusBadgeText: String,
    val unreadCount: Int,
    val isOnline: Boolean
)
