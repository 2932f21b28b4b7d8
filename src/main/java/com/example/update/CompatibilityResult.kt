/*
 * Holds the outcome of the install-compatibility check: Compatible, or Incompatible with a code
 * and reason.
 */
package com.example.update

sealed class CompatibilityResult {
    data object Compatible : CompatibilityResult()
    data class Incompatible(val errorCode: String, val reason: String) : CompatibilityResult()

    /**
     * True only for the Compatible object.
     */
    val isCompatible: Boolean get() = this is Compatible
}
