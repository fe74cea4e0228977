/*
 * Sends locally stored offline push-to-talk data to the server as background work, draining two
 * database queues in turn: pending transmissions first, then pending receipt acknowledgements. For
 * each transmission it decrypts the stored ciphertext into a cache temp file, hashes the plaintext
 * with SHA-256, uploads both, marks the row 'uploaded' and pushes the new pending count into
 * PttController. Acknowledgements are sent only once no transmission is pending. Any unrecognised
 * failure returns retry at once, ending the run. The enqueue method schedules this as unique work
 * that needs a network connection.
 */
package com.example.pttradio.offline

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.pttradio.PttApplication
import com.example.pttradio.data.OfflineAudioCipher
import com.example.pttradio.ptt.PttController
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class OfflineUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val graph = (applicationContext as PttApplication).graph

        // Each loop ends because every row it handles leaves its pending queue, by being stored as
        // 'uploaded' or deleted, or else the method returns retry; a row left pending would be
        // fetched again forever.
        while (true) {
            val transmission = graph.database.pendingTransmissions().nextPending() ?: break
            val encrypted = File(transmission.encryptedPath)
            // Without its encrypted file the transmission can never be sent, so it is finished
            // ('uploaded', which nextPending skips) instead of retried.
            if (!encrypted.exists()) {
                graph.database.pendingTransmissions().updateState(transmission.id, "uploaded")
                continue
            }

            // The temp name carries the row id, for example "upload-42-…m4a", and the finally
            // block deletes it whether the upload succeeds or throws.
            val decrypted = File.createTempFile("upload-${transmission.id}-", ".m4a", applicationContext.cacheDir)
            try {
                OfflineAudioCipher.decrypt(encrypted, decrypted)
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(decrypted).use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        digest.update(buffer, 0, count)
                    }
                }
                // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 result
                // gives a 64-character string; for example, byte 0x0a becomes "0a".
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                graph.api.uploadOfflineTransmission(transmission, decrypted, hash)
                graph.database.pendingTransmissions().updateState(transmission.id, "uploaded")
                // The ciphertext is removed only after 'uploaded' is stored.
                encrypted.delete()
                // The count is re-read from the database after each upload, so the status shows
                // what is actually still pending.
                val remaining = graph.database.pendingTransmissions().pendingCount()
                PttController.update {
                    it.copy(
                        pendingOfflineCount = remaining,
                        statusMessage = "Offline message accepted for delivery",
                    )
                }
            } catch (exc: Exception) {
                // A 403 found in the exception message finishes the transmission as rejected: it is
                // stored as 'uploaded' so it is never sent again, and its ciphertext is dropped. Any
                // other failure ends the run for a retry, leaving the row pending.
                if (exc.message?.contains("403") == true) {
                    graph.database.pendingTransmissions().updateState(transmission.id, "uploaded")
                    encrypted.delete()
                } else {
                    return Result.retry()
                }
            } finally {
                decrypted.delete()
            }
        }

        while (true) {
            val receipt = graph.database.offlineReceiptAcks().nextPending() ?: break
            try {
                graph.api.acknowledgeOfflineTransmission(receipt.transmissionId, receipt.status)
                graph.database.offlineReceiptAcks().delete(receipt.transmissionId)
            } catch (exc: Exception) {
                // A 403 or 404 drops the acknowledgement row instead of retrying it; any other
                // error leaves this row and later ones for the next run.
                if (exc.message?.contains("403") == true || exc.message?.contains("404") == true) {
                    graph.database.offlineReceiptAcks().delete(receipt.transmissionId)
                } else {
                    return Result.retry()
                }
            }
        }
        return Result.success()
    }

    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(OfflineUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // With REPLACE, a call while a run is queued or running cancels that run. Its current
            // row stays pending, because 'uploaded' is stored only after the upload returns.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "offline-ptt-upload",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
