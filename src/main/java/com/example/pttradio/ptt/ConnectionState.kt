/*
 * Enumerates the five connection states used across the radio.
 */
package com.example.pttradio.ptt

enum class ConnectionState {
    OFFLINE,
    CONNECTING,
    ONLINE,
    LOCAL,
    RECONNECTING,
}
