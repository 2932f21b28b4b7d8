/*
 * Submits the stored rating, tags and comment for the booking, then resets the review state,
 * thanks the user and opens the bookings tab.
 */
package com.example.viewmodel

import com.example.data.model.Booking

import kotlinx.coroutines.CoroutineScope

internal class SubmitBuddyReviewSteps(
  private val booking: Booking?,
  private val viewModel: CustomerViewModel,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // A null booking skips only the submission, and the resets below still run.
    if (booking != null) {
      viewModel.repository.submitReview(
          booking.id,
          viewModel._ratingStars.value,
          viewModel._selectedReviewTags.value.toList(),
          viewModel._reviewComment.value,
      )
    }
    viewModel._isBusy.value = false
    viewModel._activeBookingId.value = null
    viewModel._selectedReviewTags.value = emptySet()
    viewModel._reviewComment.value = ""
    // The star rating is not reset, so the message can name it: a rating of 4 shows 4 here.
    viewModel.showSnackbar("Thank you for your ${viewModel._ratingStars.value}\u2605 feedback!")
    viewModel.selectBottomTab(BottomNavTab.BOOKINGS)
  }
}
