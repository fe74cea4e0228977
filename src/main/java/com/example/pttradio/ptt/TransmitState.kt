/*
 * Lists the push-to-talk transmit phases held in RadioState.transmit.
 */
package com.example.pttradio.ptt

enum class TransmitState {
    IDLE,
    REQUESTING,
    TRANSMITTING,
    OFFLINE_RECORDING,
    BUSY,
    ERROR
}
