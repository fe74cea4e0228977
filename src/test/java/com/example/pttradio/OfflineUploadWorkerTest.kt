/*
 * Runs OfflineUploadWorker directly, without WorkManager scheduling, against rows in the app
 * database. The single test checks a retry while the server is unreachable. It then checks one
 * successful pass that finishes a sent row, a forbidden row and a row without a file, and drops a
 * receipt ack for an unknown message.
 */
package com.example.pttradio

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.pttradio.data.OfflineAudioCipher
import com.example.pttradio.data.OfflineReceiptAckEntity
import com.example.pttradio.data.PendingTransmissionEntity
import com.example.pttradio.offline.OfflineUploadWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class OfflineUploadWorkerTest : RadioHost() {
    private val rows get() = graph.database.pendingTransmissions()

    /**
     * doWork is called directly and its Result is returned.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder.from(app, OfflineUploadWorker::class.java).build().doWork() }

    /**
     * The file is id.enc in filesDir and holds the encrypted id bytes; the row is inserted even
     * when no file is written.
     */
    private fun row(id: String, groupId: String, withFile: Boolean = true) = File(app.filesDir, "$id.enc").also {
        if (withFile) it.writeBytes(OfflineAudioCipher.encrypt(id.toByteArray()))
        runBlocking { rows.insert(PendingTransmissionEntity(id, groupId, "2025-01-01T00:00:00Z", 1000, it.path, "pending", System.currentTimeMillis())) }
    }

    @Test
    fun retriesWhenDownThenFinishesSentRejectedAndFilelessRowsAndDropsUnknownAcks() {
        graph.tokens.setApiUrl(server.mainUrl)
        // The login stores the tokens that the worker then uses.
        runBlocking { graph.api.login("bob", "bob-pass", "Test", "15") }
        val sent = row("r-ops", "g-ops")
        // Nothing listens there: the server is down.
        graph.tokens.setApiUrl("http://127.0.0.1:1")
        // A connection failure returns retry and leaves the row pending.
        assertEquals(Result.retry(), work())
        assertEquals("pending", runBlocking { rows.nextPending() }?.state)
        graph.tokens.setApiUrl(server.mainUrl)
        // bob only listens in g-all (403); r-gone has no file.
        val rejected = row("r-all", "g-all")
        row("r-gone", "g-ops", false)
        runBlocking { graph.database.offlineReceiptAcks().upsert(OfflineReceiptAckEntity("unknown", "PLAYED", 1)) }
        // A single pass finishes all three rows and drops the ack with no matching message.
        assertEquals(Result.success(), work())
        assertEquals(0, runBlocking { rows.pendingCount() })
        assertNull(runBlocking { graph.database.offlineReceiptAcks().nextPending() })
        val outbox = Peer("bob").call("/v1/offline-transmissions/outbox")
        // The files of the sent and rejected rows are deleted, and only r-ops appears in the
        // outbox.
        assertFalse(sent.exists() || rejected.exists() || "r-all" in outbox || "r-ops" !in outbox)
    }
}
