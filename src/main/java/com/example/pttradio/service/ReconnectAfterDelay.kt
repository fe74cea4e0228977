/*
 * Suspends for the given delay, then calls connect on the service.
 */
package com.example.pttradio.service

import kotlinx.coroutines.delay

internal suspend fun PttForegroundService.reconnectAfterDelay(delayMs: Long) {
    delay(delayMs)
    connect()
}
