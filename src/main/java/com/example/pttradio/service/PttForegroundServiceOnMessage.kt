/*
 * Passes incoming message text unchanged to the service's handleEvent.
 */
package com.example.pttradio.service

internal suspend fun PttForegroundService.onMessageText(text: String) = handleEvent(text)
