/*
 * Forwards the begin-PTT action to the service's beginPtt.
 */
package com.example.pttradio.service

internal fun PttForegroundService.onBeginPtt() = beginPtt()
