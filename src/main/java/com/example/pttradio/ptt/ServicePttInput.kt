/*
 * Adapts PttInput to two callbacks, forwarding each press and release unchanged.
 */
package com.example.pttradio.ptt

class ServicePttInput(
    private val press: () -> Unit,
    private val release: () -> Unit
) : PttInput {
    override fun onPressed() = press()
    override fun onReleased() = release()
}
