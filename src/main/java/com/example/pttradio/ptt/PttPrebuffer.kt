/*
 * Keeps a rolling window of incoming PCM audio and later plays it ahead of live audio, delaying
 * the delivered stream by the buffered amount. While not playing, onData fills the ring. After
 * beginPlayback, onBuffer swaps each delivered buffer's bytes for the oldest ring bytes and queues
 * the fresh ones. clear resets everything for the next cycle. Every entry point synchronizes on
 * the instance, so format, flag and ring change together.
 */
package com.example.pttradio.ptt

import android.media.AudioFormat
import io.livekit.android.audio.AudioBufferCallback
import livekit.org.webrtc.AudioTrackSink
import java.nio.ByteBuffer

class PttPrebuffer(
  private val targetDurationMs: Int = DEFAULT_DURATION_MS,
) : AudioTrackSink, AudioBufferCallback {
  private val ring = ByteRing()
  private var format: PcmFormat? = null
  private var playing = false

  @Synchronized
  override fun onData(
    audioData: ByteBuffer,
    bitsPerSample: Int,
    sampleRate: Int,
    numberOfChannels: Int,
    numberOfFrames: Int,
    absoluteCaptureTimestampMs: Long,
  ) {
    // Capture stops once playback starts, and only 8, 16 or 32-bit mono or stereo audio is kept.
    if (playing || bitsPerSample !in setOf(8, 16, 32) || sampleRate <= 0 || numberOfChannels !in 1..2) {
      return
    }
    val nextFormat = PcmFormat(bitsPerSample, sampleRate, numberOfChannels)
    if (format != nextFormat) {
      format = nextFormat
      // Capacity is the target duration in bytes: 16-bit 48 kHz mono gives 96000 B/s, so 450 ms is
      // 43200 bytes.
      ring.configure(nextFormat.bytesPerSecond * targetDurationMs / 1000)
    }
    val byteCount = numberOfFrames * numberOfChannels * (bitsPerSample / 8)
    ring.append(audioData.copyBytes(byteCount))
  }

  @Synchronized
  fun beginPlayback() {
    playing = true
  }

  @Synchronized
  override fun onBuffer(
    buffer: ByteBuffer,
    audioFormat: Int,
    channelCount: Int,
    sampleRate: Int,
    bytesRead: Int,
    captureTimeNs: Long,
  ): Long {
    // Before beginPlayback, the buffer passes through unchanged.
    if (!playing || bytesRead <= 0) {
      return captureTimeNs
    }
    val bits =
      when (audioFormat) {
        AudioFormat.ENCODING_PCM_8BIT -> 8
        AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_16BIT -> 16
        AudioFormat.ENCODING_PCM_FLOAT -> 32
        else ->
          // Unsupported encoding: leave the buffer untouched.
          return captureTimeNs
      }
    // Ring bytes are swapped in only when they match the live format.
    if (format != PcmFormat(bits, sampleRate, channelCount)) {
      return captureTimeNs
    }

    // This copy is taken first because the same buffer then receives the delayed bytes.
    val current = buffer.copyBytes(bytesRead)
    val delayed = ring.remove(bytesRead) ?: return captureTimeNs
    ring.append(current)

    // Overwrite the delivered PCM with the delayed audio, keeping the capture timestamp.
    val target = buffer.duplicate()
    target.position(0)
    target.put(delayed, 0, minOf(delayed.size, target.capacity()))
    return captureTimeNs
  }

  @Synchronized
  fun clear() {
    playing = false
    format = null
    ring.clear()
  }

  @Synchronized
  fun bufferedDurationMs(): Int {
    val currentFormat = format ?: return 0
    return ring.size * 1000 / currentFormat.bytesPerSecond
  }

  private data class PcmFormat(
    val bits: Int,
    val sampleRate: Int,
    val channels: Int,
  ) {
    val bytesPerSecond: Int get() = sampleRate * channels * (bits / 8)
  }

  companion object {
    const val DEFAULT_DURATION_MS = 450
  }
}

/**
 * Reads from index 0 whatever the current position is, through a duplicate so the caller's
 * position and limit stay intact.
 */
private fun ByteBuffer.copyBytes(byteCount: Int): ByteArray {
  val count = byteCount.coerceAtMost(capacity()).coerceAtLeast(0)
  if (count == 0) return ByteArray(0)
  val bytes = ByteArray(count)
  val source = duplicate()
  source.position(0)
  source.limit(count)
  source.get(bytes)
  return bytes
}
