/*
 * Holds one status string as a kotlinx.serialization payload for encoding.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class OfflineReceiptRequest(val status: String)
