/*
 * Records received audio for each group into a WAV file under a cache subdirectory and keeps only
 * the newest finished clip. start opens a Capture, and that group's sink feeds PCM frames into it.
 * The Capture's IO coroutine appends the frames after a blank 44-byte header. Finishing a capture
 * closes its channel, waits for the writer, patches the header and publishes the clip through
 * latest and onLatestChanged. Publishing deletes the previous clip's file.
 */
package com.example.pttradio.replay

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import livekit.org.webrtc.AudioTrackSink

/**
 * Captures received LiveKit audio per group and retains only the newest
 * spoken clip. Files live in app cache and are removed by [closeAndDelete].
 */
class ReceivedReplayStore(
    cacheDir: File,
    private val scope: CoroutineScope,
    private val onLatestChanged: (ReplayClip?) -> Unit,
) {
    @Volatile var latest: ReplayClip? = null
        private set

    private val directory = File(cacheDir, "instant-replay").apply { mkdirs() }
    private val captures = ConcurrentHashMap<String, Capture>()

    init {
        directory.listFiles()?.forEach(File::delete)
    }

    /**
     * The capture is looked up on every frame, so a sink made before start records only while its
     * group has a capture.
     */
    fun sink(groupId: String): AudioTrackSink = AudioTrackSink { buffer, bitsPerSample, sampleRate, channelCount, frameCount, _ ->
        captures[groupId]?.offer(buffer, bitsPerSample, sampleRate, channelCount, frameCount)
    }

    fun start(groupId: String, speaker: String, groupName: String) {
        // A capture still open for the group is committed in the background before it is replaced,
        // so back-to-back speakers each yield a clip.
        captures.remove(groupId)?.let { scope.launch { commit(it) } }
        captures[groupId] = Capture(File(directory, "capture-${System.nanoTime()}.wav"), speaker, groupName, scope)
    }

    fun finishAfter(groupId: String, tailMs: Long = 350L) {
        val capture = captures[groupId] ?: return
        scope.launch {
            delay(tailMs)
            // The two-argument remove succeeds only if the map still holds this same capture; if
            // start replaced it during the delay, the new capture keeps running.
            if (captures.remove(groupId, capture)) commit(capture)
        }
    }

    fun finishAll() {
        val finishing = captures.values.toList()
        captures.clear()
        // Commits run concurrently, so whichever finishes last becomes latest.
        scope.launch { finishing.map { launch { commit(it) } }.joinAll() }
    }

    /** Discards all running captures and deletes every cached clip. */
    fun closeAndDelete() {
        captures.values.forEach { it.discard() }
        captures.clear()
        latest?.file?.delete()
        latest = null
        directory.listFiles()?.forEach(File::delete)
        directory.delete()
        onLatestChanged(null)
    }

    private suspend fun commit(capture: Capture) {
        val clip = capture.finish() ?: return
        val previous = latest
        latest = clip
        previous?.file?.takeIf { it != clip.file }?.delete()   // immediate replacement
        onLatestChanged(clip)
    }

    private class Capture(
        private val file: File,
        private val speaker: String,
        private val groupName: String,
        scope: CoroutineScope,
    ) {
        private data class Format(val bits: Int, val sampleRate: Int, val channels: Int) {
            val bytesPerSecond get() = sampleRate.toLong() * channels * (bits / 8)
        }

        private var format: Format? = null
        private var acceptedBytes = 0L
        @Volatile private var writtenBytes = 0L
        private val frames = Channel<ByteArray>(Channel.UNLIMITED)
        /**
         * Drains the channel until finish or discard closes it.
         */
        private val writer = scope.launch(Dispatchers.IO) {
            BufferedOutputStream(FileOutputStream(file)).use { output ->
                // Placeholder header, rewritten with the real sizes in finish()
                output.write(ByteArray(WAV_HEADER_BYTES))
                for (bytes in frames) {
                    output.write(bytes)
                    writtenBytes += bytes.size
                }
            }
        }

        @Synchronized
        fun offer(buffer: ByteBuffer, bits: Int, sampleRate: Int, channels: Int, frameCount: Int) {
            if (bits !in setOf(8, 16, 24, 32) || sampleRate <= 0 || channels !in 1..2 || frameCount <= 0) return
            val next = Format(bits, sampleRate, channels)
            // The first valid frame fixes the format; later frames in a different format are
            // dropped rather than mixed into the file.
            val current = format ?: next.also { format = it }
            if (current != next) return
            val expected = frameCount * channels * (bits / 8)
            // Caps accepted data at 60 seconds; for example, 48000 Hz mono 16-bit is 96000 bytes
            // per second, so the cap is 5,760,000 bytes.
            val remaining = (current.bytesPerSecond * MAX_DURATION_SECONDS - acceptedBytes).coerceAtLeast(0L)
            val count = minOf(expected.toLong(), remaining, buffer.remaining().toLong()).toInt()
            if (count <= 0) return
            val bytes = ByteArray(count)
            // duplicate copies the bytes without moving the caller's buffer position.
            buffer.duplicate().get(bytes)
            acceptedBytes += count
            // With an unlimited channel, trySend fails only after close, and the frame is then
            // dropped.
            frames.trySend(bytes)
        }

        suspend fun finish(): ReplayClip? {
            frames.close()
            writer.join()
            val f = format
            // With no frames, or under a tenth of a second of data (under 9600 bytes at 96000
            // bytes per second), the file is deleted and nothing is published.
            if (f == null || writtenBytes < f.bytesPerSecond / 10) {
                file.delete()
                return null
            }
            RandomAccessFile(file, "rw").use {
                it.seek(0)
                it.write(wavHeader(writtenBytes, f.bits, f.sampleRate, f.channels))
            }
            return ReplayClip(
                file = file,
                speaker = speaker,
                groupName = groupName,
                durationMs = writtenBytes * 1000 / f.bytesPerSecond,
            )
        }

        fun discard() {
            frames.close()
            writer.cancel()
            file.delete()
        }
    }

    companion object {
        private const val MAX_DURATION_SECONDS = 60L
        private const val WAV_HEADER_BYTES = 44
    }
}
