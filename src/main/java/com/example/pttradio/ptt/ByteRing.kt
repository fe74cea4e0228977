/*
 * A fixed-capacity circular byte buffer. configure sets the capacity, append adds bytes and
 * overwrites the oldest when full, and remove takes bytes from the front in order. head marks the
 * oldest byte and size the count held.
 */
package com.example.pttradio.ptt

internal class ByteRing {
    /**
     * Empty until configure is called, so append ignores input until then.
     */
    private var bytes = ByteArray(0)
    private var head = 0
    var size = 0
        private set

    fun configure(capacity: Int) {
        bytes = ByteArray(capacity.coerceAtLeast(1))
        head = 0
        size = 0
    }

    // When full, the oldest bytes are overwritten by the newly appended ones.
    fun append(value: ByteArray) {
        if (value.isEmpty() || bytes.isEmpty()) {
            return
        }
        // A chunk at least as large as the capacity keeps only its last bytes; e.g. capacity 4 and
        // 6 bytes keeps bytes 2 to 5.
        if (value.size >= bytes.size) {
            value.copyInto(bytes, 0, value.size - bytes.size)
            head = 0
            size = bytes.size
            return
        }
        // Drops just enough of the oldest bytes to fit; e.g. capacity 8, size 6, appending 4 drops
        // 2.
        val overflow = (size + value.size - bytes.size).coerceAtLeast(0)
        head = (head + overflow) % bytes.size
        size -= overflow
        val tail = (head + size) % bytes.size
        val firstLength = minOf(value.size, bytes.size - tail)
        value.copyInto(bytes, tail, 0, firstLength)
        if (firstLength < value.size) {
            value.copyInto(bytes, 0, firstLength, value.size)
        }
        size += value.size
    }

    fun remove(count: Int): ByteArray? {
        // Returns null rather than a partial read when fewer than count bytes are held.
        if (count <= 0 || size < count) {
            return null
        }
        val result = ByteArray(count)
        val firstLength = minOf(count, bytes.size - head)
        bytes.copyInto(result, 0, head, head + firstLength)
        if (firstLength < count) {
            bytes.copyInto(result, firstLength, 0, count - firstLength)
        }
        head = (head + count) % bytes.size
        size -= count
        return result
    }

    fun clear() {
        bytes = ByteArray(0)
        head = 0
        size = 0
    }
}
