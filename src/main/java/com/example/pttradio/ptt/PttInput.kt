package com.example.pttradio.ptt

/**
 * Receives push-to-talk presses and releases forwarded by PttController.
 */
interface PttInput {
    fun onPressed()
    fun onReleased()
}
