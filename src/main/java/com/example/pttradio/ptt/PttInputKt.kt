@file:JvmName("PttInputKt")

package com.example.pttradio.ptt

/**
 * Volume keys count only when enabled. The rugged key counts whenever it is set, even if it equals
 * a volume key.
 */
internal fun isConfiguredHardwarePttKey(
    keyCode: Int,
    volumeUpKeyCode: Int,
    volumeDownKeyCode: Int,
    volumeKeysEnabled: Boolean,
    ruggedKeyCode: Int?,
): Boolean = volumeKeysEnabled && keyCode in setOf(volumeUpKeyCode, volumeDownKeyCode) ||
    ruggedKeyCode != null && keyCode == ruggedKeyCode
