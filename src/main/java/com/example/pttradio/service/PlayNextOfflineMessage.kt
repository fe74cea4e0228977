/*
 * Downloads one queued offline message to a temp cache file, stores a DELIVERED receipt and plays
 * the audio. Completion, player error and thrown exceptions each delete the file, clear
 * offlinePlaybackBusy, drop the id from queuedOfflineIds and call playNextOfflineMessage, so
 * playback moves on one message at a time.
 */
package com.example.pttradio.service

import android.media.MediaPlayer
import com.example.pttradio.data.OfflineInboxItem
import com.example.pttradio.data.OfflineReceiptAckEntity
import com.example.pttradio.offline.OfflineUploadWorker
import kotlinx.coroutines.launch
import java.io.File

internal suspend fun PttForegroundService.playNextOfflineMessageAudio(
    id: String,
    item: OfflineInboxItem,
) {
    // createTempFile adds a unique suffix to the id prefix, so two plays of the same id never
    // share a file.
    val file = File.createTempFile("received-$id-", ".m4a", cacheDir)
    runCatching {
        val bytes = graph.api.downloadOfflineAudio(id)
        file.writeBytes(bytes)
        // DELIVERED is stored before playback starts; a later PLAYED receipt for the same id
        // replaces it through upsert.
        graph.database.offlineReceiptAcks().upsert(
            OfflineReceiptAckEntity(id, "DELIVERED", System.currentTimeMillis()),
        )
        OfflineUploadWorker.enqueue(applicationContext)
        MediaPlayer().apply {
            setAudioAttributes(communicationAudioAttributes())
            setDataSource(file.absolutePath)
            setOnPreparedListener {
                refreshRadioState(
                    liveConnectionState,
                    "Queued message — ${item.username} • ${groups[item.groupId]?.name}",
                )
                it.start()
            }
            // Only natural completion records PLAYED, and the next message starts only after that
            // write, inside the service scope.
            setOnCompletionListener {
                it.release()
                file.delete()
                offlinePlaybackBusy = false
                queuedOfflineIds.remove(id)
                scope.launch {
                    graph.database.offlineReceiptAcks().upsert(
                        OfflineReceiptAckEntity(id, "PLAYED", System.currentTimeMillis()),
                    )
                    OfflineUploadWorker.enqueue(applicationContext)
                    updateRadioAudioSession()
                    refreshRadioState(liveConnectionState, onlineMessage())
                    playNextOfflineMessage()
                }
            }
            // Returning true marks the error as handled, so MediaPlayer skips the completion
            // listener and no PLAYED receipt is written.
            setOnErrorListener { player, _, _ ->
                player.release()
                file.delete()
                offlinePlaybackBusy = false
                queuedOfflineIds.remove(id)
                updateRadioAudioSession()
                playNextOfflineMessage()
                true
            }
            prepareAsync()
        }
    }.onFailure {
        // Reached if download, file write, receipt storage or player setup throws; a DELIVERED
        // receipt already stored stays as it is.
        file.delete()
        offlinePlaybackBusy = false
        queuedOfflineIds.remove(id)
        updateRadioAudioSession()
        playNextOfflineMessage()
    }
}
