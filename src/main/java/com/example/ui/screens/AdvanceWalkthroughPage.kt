/*
 * Suspends while the pager animates to the page after its current one.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun advanceWalkthroughPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
