/*
 * Covers talking and listening through RadioHost's startRadio, tap and waitUntil, with Peer
 * objects acting as other users on signalling. A press while Bob holds the Operations floor shows
 * busy, and a free floor goes REQUESTING then TRANSMITTING until the talk time limit. Peers on two
 * groups are heard as focused and ducked while the audio route is switched. A private call shows
 * not ready and stays IDLE on press until Bob joins its channel and speaks.
 */
package com.example.pttradio

import androidx.compose.ui.test.*
import com.example.pttradio.ptt.PttController
import com.example.pttradio.ptt.TransmitState.*
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.*
import org.junit.Assert.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper


class TalkTest : RadioHost() {
    /**
     * Scrolls the talk button into view and injects raw touch, so down and up can go in separate
     * calls with checks between them.
     */
    private fun ptt(touch: TouchInjectionScope.() -> Unit) = compose.onNodeWithTag("ptt").performScrollTo().performTouchInput(touch)
    /**
     * The join comes first so the peer is in the group before its floor message is sent.
     */
    private fun Peer.talk(type: String, group: String) { send("group.join", "groupId", group); send(type, "groupId", group) }
    private fun routes() = state.audioRoutes.map { "${it.name} ${it.selected}" }
    private fun heard() = state.groups.map { "${it.currentSpeaker} ${it.audioTreatment}" }

    @Test fun groupTalkBusyAndTimeLimit() {
        startRadio()
        val bob = Peer("bob")
        bob.talk("floor.request", "g-ops")
        tap("transmit-g-ops")
        waitUntil("bob") { state.currentSpeaker == "Bob Baker" }
        ptt { down(center) }
        waitUntil("busy") { state.transmit == BUSY && state.statusMessage == "Busy — Bob Baker" }
        ptt { up() }
        bob.talk("floor.release", "g-ops")
        waitUntil("free") { state.currentSpeaker == null && state.transmit == IDLE }
        // Pressing through PttController directly gives REQUESTING at once, before any server
        // reply.
        PttController.pressed()
        assertEquals(REQUESTING, state.transmit)
        waitUntil("talking") { state.statusMessage == "Talking on Operations" && bob.received("speaker.started") }
        // Advances the main looper 29 seconds; still TRANSMITTING afterwards means the limit has
        // not passed yet, so its message comes later.
        idleMainLooper(29, SECONDS)
        assertEquals(TRANSMITTING, state.transmit)
        waitUntil("time limit") { state.statusMessage == "Talk time limit reached" && bob.received("speaker.stopped") }
        PttController.released()
    }

    @Test fun hearGroupsAndChooseAudioRoute() {
        graph.tokens.audioRouteId = "WiredHeadset:Wired Headset" // saved, but no headset is plugged in
        startRadio()
        val bob = Peer("bob")
        bob.talk("floor.request", "g-ops")
        waitUntil("bob") { state.currentSpeakerGroup == "Operations" && heard() == listOf("null INACTIVE", "Bob Baker FOCUSED", "null INACTIVE") }
        val carol = Peer("carol")
        carol.talk("floor.request", "g-maint")
        waitUntil("carol") { heard() == listOf("null INACTIVE", "Bob Baker FOCUSED", "Carol Cook DUCKED") }
        // The saved wired-headset route is not listed since none is plugged in, so Speakerphone is
        // selected instead.
        waitUntil("routes") { routes() == listOf("Speakerphone true", "Earpiece false") }
        tap("route-Earpiece:Earpiece")
        waitUntil("route") { routes() == listOf("Speakerphone false", "Earpiece true") }
        assertEquals("Earpiece:Earpiece", graph.tokens.audioRouteId)
        bob.talk("floor.release", "g-ops")
        carol.talk("floor.release", "g-maint")
        waitUntil("quiet") { state.currentSpeaker == null && heard().all { it == "null INACTIVE" } }
    }

    @Test fun privateCallToBob() {
        startRadio()
        assertEquals(listOf("Bob Baker", "Carol Cook"), state.privateContacts.map { it.displayName })
        tap("call-u-bob")
        waitUntil("call") { state.statusMessage == "Private call not ready" }
        PttController.pressed()
        assertEquals(IDLE, state.transmit)
        val bob = Peer("bob")
        // The channel id is taken from Bob's contacts response; the app's first contact must carry
        // the same one.
        val channel = Regex("pc-[\\w-]+").find(bob.call("/v1/private/contacts"))!!.value
        assertEquals(channel, state.privateContacts[0].channelId)
        for (type in listOf("private.join", "floor.request")) bob.send(type, "privateChannelId", channel)
        waitUntil("bob") { state.currentSpeakerGroup == "Private" && bob.received("floor.granted") }
        PttController.released()
        tap("clear-call")
        assertEquals(listOf(null, null, "Back to All Staff"), listOf(state.privateTargetUserId, state.currentSpeaker, state.statusMessage))
    }
}
