/*
 * Handles the events of one signalling WebSocket, tagged with the service generation it was opened
 * under. If a newer connection has replaced this one, the listener closes the socket on open and
 * drops its messages and reconnect requests. Only the current socket rejoins rooms, passes on
 * messages and schedules reconnects.
 */
package com.example.pttradio.service

import com.example.pttradio.offline.OfflineUploadWorker
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SignallingListener(
    private val thisGeneration: Int,
    private val service: PttForegroundService,
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A newer connection attempt replaced this socket
        if (thisGeneration != service.generation) {
            webSocket.close(1000, "Superseded")
            return
        }
        // A successful open resets the retry counter, then rejoins each monitored group and
        // private room on this socket before the service reports itself online.
        service.retry = 0
        service.monitoredIds.forEach { service.sendGroupEvent(webSocket, "group.join", it) }
        service.privateRooms.keys.forEach { service.sendPrivateEvent(webSocket, "private.join", it) }
        service.refreshRadioState(service.liveConnectionState, service.onlineMessage())
        OfflineUploadWorker.enqueue(service.applicationContext)
        // Each open also restarts offline uploads and runs offline state recovery in the service
        // scope.
        service.scope.launch { service.recoverOfflineState() }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Incoming text is handled in the service scope, and only while this socket is current.
        if (thisGeneration == service.generation) {
            service.scope.launch { service.onMessageText(text) }
        }
    }

    /** A close the server starts is answered, so that onClosed follows. */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // onClosed and onFailure both reconnect only for the current generation, so a replaced
        // socket that closes later does not start a second reconnect.
        if (thisGeneration == service.generation) service.scheduleReconnect("Connection closed")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (thisGeneration == service.generation) service.scheduleReconnect(t.message ?: "Connection lost")
    }
}
