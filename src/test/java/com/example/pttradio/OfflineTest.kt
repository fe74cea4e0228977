/*
 * End-to-end tests of offline messages. The first test records while the servers are down and
 * checks the pending row and its encrypted file. It then brings the main server back and lets the
 * upload worker deliver the message to bob's inbox. The second test has bob upload a message and
 * checks that alice plays it and sends DELIVERED and then PLAYED receipts, and that a receipt on
 * alice's own message reaches her state.
 */
package com.example.pttradio

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import com.example.pttradio.ptt.ConnectionState
import com.example.pttradio.ptt.TransmitState
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineTest : RadioHost() {
    @Test
    fun recordsWhileServersAreDownAndUploadsWhenMainIsBack() {
        startRadio()
        // Unlike stopMain, this takes both servers down, so there is no local fallback and the
        // press records offline.
        server.shutdown()
        waitUntil("not live") { state.connection == ConnectionState.RECONNECTING }
        compose.onNodeWithTag("ptt").performTouchInput { down(center) }
        waitUntil("recording") { state.transmit == TransmitState.OFFLINE_RECORDING }
        compose.onNodeWithTag("ptt").performTouchInput { up() }
        waitUntil("queued") { state.pendingOfflineCount == 1 }
        val row = runBlocking { graph.database.pendingTransmissions().nextPending() }!!
        assertEquals("pending", row.state)
        assertTrue(File(row.encryptedPath).exists())
        server.startMain()
        waitUntil("online") { state.connection == ConnectionState.ONLINE }
        // Queued upload work runs only once its constraints are marked as met.
        runUploads()
        waitUntil("uploaded") { state.pendingOfflineCount == 0 }
        assertTrue(row.id in Peer("bob").call("/v1/offline-transmissions/inbox"))
    }

    @Test
    fun playsReceivedMessageSendsReceiptsAndShowsOwnMessagesReceipt() {
        startRadio()
        val bob = Peer("bob")
        val id = upload(bob)
        // The status names the sender and the group, Operations, because upload() targets g-ops.
        waitUntil("playing") { state.statusMessage == "Queued message — bob • Operations" }
        runUploads()
        // Real time only, so playback cannot end (and replace the DELIVERED ack) meanwhile.
        val end = System.currentTimeMillis() + 10_000
        // The loop waits until bob has the DELIVERED receipt and the local ack row is gone.
        while (bob.messages.none { "\"DELIVERED\"" in it.toString() } || runBlocking { graph.database.offlineReceiptAcks().find(id) } != null) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // Uploads are run on each check because the PLAYED receipt is sent by queued work.
        waitUntil("PLAYED receipt") { runUploads(); bob.messages.any { "\"PLAYED\"" in it.toString() } }
        assertTrue("\"playedCount\":1" in bob.call("/v1/offline-transmissions/outbox"))
        // Receipts sent for other people's messages do not set lastOfflineReceiptStatus.
        assertNull(state.lastOfflineReceiptStatus)
        val mine = upload(Peer("alice"))
        bob.call("/v1/offline-transmissions/$mine/receipt", """{"status":"PLAYED"}""")
        waitUntil("receipt shown") { state.lastOfflineReceiptStatus == "PLAYED" }
    }

    /** Uploads the peer's offline message (raw body) to g-ops; returns its id. */
    private fun upload(peer: Peer): String {
        val id = UUID.randomUUID().toString()
        // The checksum is the lowercase hex SHA-256 of the body, which is the id's bytes: 32
        // bytes, so 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
        val url = "${server.mainUrl}/v1/offline-transmissions/$id?groupId=g-ops&durationMs=1000&checksumSha256=$sha"
        OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", "Bearer ${peer.token}").post(id.toByteArray().toRequestBody()).build())
            .execute().use { check(it.isSuccessful) { "upload: ${it.code}" } }
        return id
    }
}
