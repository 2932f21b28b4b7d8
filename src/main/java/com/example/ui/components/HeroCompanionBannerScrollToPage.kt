package com.example.ui.components

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

// Animates the hero banner pager to the selected page.
private class HeroCompanionBannerScrollToPage(
    private val pagerState: PagerState,
    private val index: Int
) {
    /**
     * Suspends until the pager's scroll animation to index completes.
     */
    suspend fun invoke(coroutineScope: CoroutineScope) { pagerState.animateScrollToPage(index) }
}
