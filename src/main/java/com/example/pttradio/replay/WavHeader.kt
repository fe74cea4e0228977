/*
 * Builds the 44-byte little-endian header written before raw PCM samples in a WAV file.
 */
package com.example.pttradio.replay

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The 44-byte RIFF header of a PCM WAV file holding dataBytes of audio.
 */
fun wavHeader(dataBytes: Long, bits: Int, sampleRate: Int, channels: Int): ByteArray {
    // Bytes per sample frame: 16-bit stereo gives 4.
    val blockAlign = channels * (bits / 8)
    // The RIFF size counts the data plus 36 header bytes; format 1 is PCM; the byte rate is
    // sampleRate × blockAlign, e.g. 16000 × 2 = 32000.
    return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt())
        .put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
        .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort(blockAlign.toShort()).putShort(bits.toShort())
        .put("data".toByteArray()).putInt(dataBytes.toInt())
        .array()
}
