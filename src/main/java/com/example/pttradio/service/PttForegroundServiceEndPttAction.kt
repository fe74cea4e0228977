/*
 * Forwards the end-PTT action to the service's endPtt.
 */
package com.example.pttradio.service

internal fun PttForegroundService.onEndPtt() = endPtt()
