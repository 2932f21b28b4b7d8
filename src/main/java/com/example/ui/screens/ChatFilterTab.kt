/*
 * Filter tabs for the chat screens, each with its display label.
 */
package com.example.ui.screens

enum class ChatFilterTab(val label: String) {
    ALL("All"),
    ACTIVE("Active"),
    UPCOMING("Upcoming"),
    PAST("Past")
}
