/*
 * Immutable snapshot of sign-in progress: in-flight flag, error message and signed-in status.
 */
package com.example.pttradio

data class LoginUiState(
    val busy: Boolean = false,
    val error: String? = null,
    val signedIn: Boolean = false,
)
