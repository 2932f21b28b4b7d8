/*
 * Lists the categories a failed update download is sorted into.
 */
package com.example.update

/** Classification for download failures. */
enum class DownloadErrorType {
    INSUFFICIENT_STORAGE,
    INSECURE_URL,
    NETWORK_INTERRUPTED,
    CHECKSUM_MISMATCH,
    SIGNATURE_INVALID,
    IO_ERROR
}
