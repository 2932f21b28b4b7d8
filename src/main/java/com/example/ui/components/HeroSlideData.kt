/*
 * Holds one hero slide's title, subtitle, button text, gradient colors and artwork kind.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color

data class HeroSlideData(
    val title: String,
    val subtitle: String,
    val buttonText: String,
    val gradient: List<Color>,
    val artType: SlideArtType
)
