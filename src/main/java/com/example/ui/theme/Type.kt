/*
 * Builds the app's Material 3 type scale by copying each default text style and changing only its
 * font family, so sizes, weights, line heights and letter spacing stay as the library defines
 * them.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

// Body text in Inter, headings and titles in Plus Jakarta Sans (res/font).
private val InterFamily = FontFamily(Font(R.font.inter))
/**
 * Each family holds one Font entry at the default weight, so every style in a family uses that
 * same file.
 */
private val PlusJakartaSansFamily = FontFamily(Font(R.font.plus_jakarta_sans))

private val base = Typography()

/**
 * All fifteen roles are passed here, nine on Plus Jakarta Sans and six on Inter; a role left out
 * would keep its default style and default font.
 */
val typography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = PlusJakartaSansFamily),
    displayMedium = base.displayMedium.copy(fontFamily = PlusJakartaSansFamily),
    displaySmall = base.displaySmall.copy(fontFamily = PlusJakartaSansFamily),
    headlineLarge = base.headlineLarge.copy(fontFamily = PlusJakartaSansFamily),
    headlineMedium = base.headlineMedium.copy(fontFamily = PlusJakartaSansFamily),
    headlineSmall = base.headlineSmall.copy(fontFamily = PlusJakartaSansFamily),
    titleLarge = base.titleLarge.copy(fontFamily = PlusJakartaSansFamily),
    titleMedium = base.titleMedium.copy(fontFamily = PlusJakartaSansFamily),
    titleSmall = base.titleSmall.copy(fontFamily = PlusJakartaSansFamily),
    bodyLarge = base.bodyLarge.copy(fontFamily = InterFamily),
    bodyMedium = base.bodyMedium.copy(fontFamily = InterFamily),
    bodySmall = base.bodySmall.copy(fontFamily = InterFamily),
    labelLarge = base.labelLarge.copy(fontFamily = InterFamily),
    labelMedium = base.labelMedium.copy(fontFamily = InterFamily),
    labelSmall = base.labelSmall.copy(fontFamily = InterFamily)
)
