/*
 * Declares the press and release callbacks and matches hardware key codes to PTT.
 */
package com.example.pttradio.ptt

interface PttInput {
    fun onPressed()
    fun onReleased()
}

/**
 * Volume keys match only when enabled; the rugged key matches whenever it is set.
 */
internal fun Int.isConfiguredHardwarePttKey(
    volumeUpKeyCode: Int,
    volumeDownKeyCode: Int,
    volumeKeysEnabled: Boolean,
    ruggedKeyCode: Int?,
): Boolean = volumeKeysEnabled && this in setOf(volumeUpKeyCode, volumeDownKeyCode) ||
    ruggedKeyCode != null && this == ruggedKeyCode
