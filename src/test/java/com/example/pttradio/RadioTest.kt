/*
 * Tests the service's connection handling and group controls through the UI. The tests cover the
 * foreground start with groups sorted by priority, failover to the local server and back,
 * reconnection after a dropped socket, and token refresh on a 401. A last test checks monitor and
 * transmit switches against bob holding the Operations floor.
 */
package com.example.pttradio

import androidx.compose.ui.test.*
import com.example.pttradio.ptt.ConnectionState.*
import com.example.pttradio.ptt.PttController
import com.example.pttradio.ptt.TransmitState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.PttServerStub

class RadioTest : RadioHost() {

    @Test
    fun startsTheForegroundRadioWithSortedGroups() {
        startRadio()
        // The service runs in the foreground with a notification posted.
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        assertEquals("Connected Alice Archer", state.statusMessage + " " + state.userName)
        // Groups are ordered by descending priority: 20, 10, 5.
        assertEquals(listOf("All Staff" to 20, "Operations" to 10, "Maintenance" to 5), state.groups.map { it.name to it.priority })
        compose.onNodeWithText("Transmit group: All Staff").assertExists()
    }

    @Test
    fun failsOverToTheLocalServerAndBackAndReconnectsADroppedSocket() {
        startRadio()
        server.stopMain()
        waitUntil("local") { state.connection == LOCAL }
        assertEquals("Connected to local server" to server.localUrl, state.statusMessage to graph.tokens.apiUrl)
        server.startMain()
        // Up to 60 s is allowed for the move back to the main server.
        waitUntil("main again", 60_000) { state.connection == ONLINE }
        assertEquals(server.mainUrl, graph.tokens.apiUrl)
        // A restart of the main server drops the socket; the back-off brings it back there.
        server.stopMain()
        server.startMain()
        waitUntil("dropped") { state.connection == RECONNECTING }
        waitUntil("reconnected") { state.connection == ONLINE }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOn401() {
        // A separate server whose access tokens last one second.
        val shortTokens = PttServerStub(accessTokenSeconds = 1).apply { start() }
        launch()
        signIn("alice", serverUrl = shortTokens.mainUrl)
        waitUntil("online") { state.connection == ONLINE }
        // The real-time sleep lets the access token expire.
        Thread.sleep(1_500)
        val expired = graph.tokens.accessToken()
        compose.onNodeWithTag("devices").performClick()
        waitUntil("devices") { compose.onAllNodesWithTag("this-device").fetchSemanticsNodes().isNotEmpty() }
        // The devices call met a 401 and the token was replaced.
        assertNotEquals(expired, graph.tokens.accessToken())
        shortTokens.shutdown()
    }

    /** PTT denied by Bob's floor: the server has read all alice sent before. */
    private fun deniedByBob() {
        PttController.pressed()
        waitUntil("busy") { state.transmit == TransmitState.BUSY }
        PttController.released()
    }

    @Test
    fun monitorSwitchLeavesAndRejoinsAGroupAndTransmitHereSelectsIt() {
        startRadio()
        val bob = Peer("bob")
        // Bob releases and then requests again, so each call wins him the floor anew.
        val talk = { bob.send("floor.release", "groupId", "g-ops"); bob.send("floor.request", "groupId", "g-ops") }
        bob.send("group.join", "groupId", "g-ops")
        talk()
        waitUntil("bob talks") { bob.received("floor.granted") }
        tap("transmit-g-ops")
        compose.onNodeWithText("Transmit group: Operations").assertExists()
        assertEquals("g-ops", state.groupId)
        // This tap turns off monitoring of Operations while it stays the transmit group.
        tap("monitor-g-ops")
        // The denial confirms that the server has handled the monitor change before bob talks.
        deniedByBob()
        talk()
        waitUntil("bob talks again") { bob.messages.count { it.toString().contains("granted") } == 2 }
        // While not monitoring, bob's talk is not shown.
        compose.onNodeWithText("Nobody speaking").assertExists()
        tap("monitor-g-ops")
        deniedByBob()
        talk()
        // After monitoring is back on, bob is heard with his group named.
        waitUntil("bob heard") { state.currentSpeaker == "Bob Baker" && state.currentSpeakerGroup == "Operations" }
    }
}
