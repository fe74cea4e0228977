/*
 * Tests received-audio replay, the transmit prebuffer and the audio priority rule. Two tests feed
 * PCM into the service's replay store while bob talks, then check that a clip is kept when he
 * releases or when the socket drops, and that it replays. The third test drives
 * ReceivedReplayStore, PttPrebuffer and AudioPriorityPolicy directly with worked sizes.
 */
package com.example.pttradio

import android.media.AudioFormat.ENCODING_PCM_16BIT
import androidx.compose.ui.test.*
import com.example.pttradio.ptt.*
import com.example.pttradio.replay.*
import java.nio.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*

class ReplayTest : RadioHost() {
    // A buffer of the given size with every byte set to fill.
    private fun pcm(bytes: Int, fill: Int = 0) = ByteBuffer.wrap(ByteArray(bytes) { fill.toByte() })

    @Test fun receivedTransmissionIsKeptAndReplayed() {
        startRadio()
        val bob = Peer("bob")
        for (type in listOf("group.join", "floor.request")) bob.send(type, "groupId", "g-ops")
        waitUntil("bob") { state.currentSpeaker == "Bob Baker" }
        val store = service!!.get().replayStore
        // 16000 bytes of 16-bit mono at 8000 Hz is 8000 samples, which is the 1 s in the label.
        store.sink("g-ops").onData(pcm(16000), 16, 8000, 1, 8000, 0)
        bob.send("floor.release", "groupId", "g-ops")
        waitUntil("clip") { state.lastReplayLabel == "Bob Baker • Operations (1 s)" }
        val wav = ByteBuffer.wrap(store.latest!!.file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // These are WAV header fields: RIFF size at offset 4 (36 plus 16000 data bytes), sample
        // rate at 24 and data size at 40.
        assertEquals(listOf(16036, 8000, 16000), listOf(wav.getInt(4), wav.getInt(24), wav.getInt(40)))
        compose.onNodeWithTag("replay").performScrollTo().performClick()
        assertTrue(state.replayPlaying)
        // Playback ends because RadioHost gives every played file a length of one second.
        waitUntil("played") { !state.replayPlaying }
    }

    @Test fun aLostSocketForgetsItsSpeakersAndKeepsWhatWasHeard() {
        startRadio()
        val bob = Peer("bob")
        for (type in listOf("group.join", "floor.request")) bob.send(type, "groupId", "g-ops")
        waitUntil("bob") { state.currentSpeaker == "Bob Baker" }
        service!!.get().replayStore.sink("g-ops").onData(pcm(16000), 16, 8000, 1, 8000, 0)
        server.stopMain()
        waitUntil("local") { state.connection == ConnectionState.LOCAL }
        // Losing the socket clears the speakers, yet the audio already heard still becomes a clip.
        compose.onNodeWithText("Nobody speaking").assertExists()
        assertEquals(listOf(null), state.groups.map { it.currentSpeaker }.distinct())
        waitUntil("clip") { state.lastReplayLabel == "Bob Baker • Operations (1 s)" }
    }

    @Test fun replayPrebufferAndPriorityRules() {
        val clips = ArrayList<ReplayClip?>()
        runBlocking {
            val store = ReceivedReplayStore(app.cacheDir, this) { clips += it }
            // The keys also serve as byte counts.
            for (key in listOf("1599", "1600")) {
                store.start(key, "Bob", "Ops")
                store.sink(key).onData(pcm(key.toInt()), 16, 8000, 1, 800, 0)
                store.finishAfter(key, 0)
            }
        }
        // Only one clip results: 1600 bytes is 800 samples, or 100 ms, while 1599 bytes falls just
        // short.
        assertEquals(listOf(100L), clips.map { it!!.durationMs })
        val prebuffer = PttPrebuffer()
        repeat(10) { prebuffer.onData(pcm(1600, it), 16, 8000, 1, 800, 0) }
        // Ten 100 ms buffers filled with 0 to 9 leave only the newest 450 ms: the second half of
        // buffer 5 plus buffers 6 to 9.
        assertEquals(450, prebuffer.bufferedDurationMs())
        prebuffer.beginPlayback()
        val live = pcm(1600)
        prebuffer.onBuffer(live, ENCODING_PCM_16BIT, 1, 8000, 1600, 0)
        // Playback overwrites the live buffer with the oldest kept audio: 800 bytes of 5, then 800
        // bytes of 6.
        assertArrayEquals(ByteArray(1600) { if (it < 800) 5 else 6 }, live.array())
        val tie = listOf(AudioPriorityCandidate("a", 5, false), AudioPriorityCandidate("b", 5, true), AudioPriorityCandidate("c", 9, false))
        // c is not in the set despite its 9; a and b tie at 5, and b, the one with true, wins.
        assertEquals("b", AudioPriorityPolicy.focusGroupId(setOf("a", "b"), tie))
    }
}
