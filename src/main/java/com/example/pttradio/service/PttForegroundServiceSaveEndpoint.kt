/*
 * Saves a server endpoint, then schedules a reconnect when not live.
 */
package com.example.pttradio.service

import com.example.pttradio.data.ServerEndpointEntity

internal suspend fun PttForegroundService.saveEndpoint(apiUrl: String, name: String) {
    // Trailing slashes are trimmed, so "host/" and "host" are stored as the same URL.
    graph.database.endpoints().upsert(ServerEndpointEntity(apiUrl.trimEnd('/'), name, 100, System.currentTimeMillis()))
    if (!isLiveConnected()) reconnectSoon()
}
