/*
 * Immutable snapshot of the device panel: whether it is open, loading, any error, and the loaded
 * devices.
 */
package com.example.pttradio

import com.example.pttradio.data.DeviceInfo

data class DeviceUiState(
    val open: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val devices: List<DeviceInfo> = emptyList(),
)
