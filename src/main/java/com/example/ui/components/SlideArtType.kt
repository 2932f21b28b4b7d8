/*
 * Lists the four artwork kinds a hero slide can display.
 */
package com.example.ui.components

enum class SlideArtType { CAFE, TRANSIT, HOSPITAL, WALKING }
