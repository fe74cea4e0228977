/*
 * Captures one voice clip at a time. start() opens a MediaRecorder that writes to a cache file,
 * and it stores the clip's id, group and timestamp in fields. stop() or cancel() then releases the
 * recorder. A recording must be ended before the next start(), since start() fails while a
 * recorder is held. stop() returns the clip's details with its duration clamped to between 100 and
 * 60,000 ms.
 */
package com.example.pttradio.offline

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import com.example.pttradio.data.OfflineAudioCipher
import java.io.File
import java.time.Instant
import java.util.UUID

// Records to a temporary AAC file; stop() encrypts it into the offline queue and deletes the temporary file.
class OfflineRecorder(
    private val context: Context,
) {
    private var recorder: MediaRecorder? = null
    private var temporaryFile: File? = null
    private var startedAt = 0L
    private var id = ""
    private var groupId = ""
    private var recordedAt = ""

    fun start(groupId: String) {
        // Throws IllegalStateException while a recording is running, so a second start() cannot
        // replace and leak the current recorder.
        check(recorder == null)
        id = UUID.randomUUID().toString()
        this.groupId = groupId
        recordedAt = Instant.now().toString()
        temporaryFile = File.createTempFile("offline-$id-", ".m4a", context.cacheDir)
        // Android S and later use the Context constructor, and older versions use the no-argument
        // one.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        next.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        next.setAudioSamplingRate(16_000)
        next.setAudioEncodingBitRate(24_000)
        next.setOutputFile(temporaryFile!!.absolutePath)
        // Held before prepare(), so cancel() releases it when prepare() or start() throws.
        recorder = next
        next.prepare()
        next.start()
        startedAt = System.currentTimeMillis()
    }

    fun stop(): CompletedOfflineRecording {
        // Measured from the moment start() returned, then clamped: 90 ms becomes 100 and 75,000 ms
        // becomes 60,000.
        val durationMs = (System.currentTimeMillis() - startedAt).coerceIn(100L, 60_000L).toInt()
        // Any failure from stop() is swallowed, so release() still runs.
        recorder?.let { runCatching { it.stop() } }
        recorder?.release()
        recorder = null
        val source = requireNotNull(temporaryFile)
        val queueDir = File(context.filesDir, "offline-queue").apply { mkdirs() }
        val encrypted = File(queueDir, "$id.enc")
        OfflineAudioCipher.encrypt(source, encrypted)
        source.delete()
        temporaryFile = null
        return CompletedOfflineRecording(id, groupId, recordedAt, durationMs, encrypted)
    }

    fun cancel() {
        recorder?.let { runCatching { it.stop() } }
        recorder?.release()
        recorder = null
        temporaryFile?.delete()
        temporaryFile = null
    }
}
