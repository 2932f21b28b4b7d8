package com.example.viewmodel

/**
 * The state of a screen's data stream: still loading, loaded with its data, or failed with a message.
 */
sealed class UiState<out T> {
    object Loading : UiState<Nothing>()
    data class Success<out T>(val data: T) : UiState<T>()
    data class Error(val message: String) : UiState<Nothing>()
}
