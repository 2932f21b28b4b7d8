/*
 * Holds one walkthrough slide's badge, title, subtitle, accent color and index as value data.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

internal data class CustomerWalkthroughSlide(
    val badge: String,
    val title: String,
    val subtitle: String,
    val accentColor: Color,
    val slideIndex: Int
)
