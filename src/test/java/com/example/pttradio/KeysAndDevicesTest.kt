/*
 * Robolectric UI tests of hardware-key PTT and device management, driven through the signed-in
 * radio screen with RadioHost's helpers. One test checks that the volume key and a captured key
 * start PTT, and that these settings survive a service restart. The others revoke devices, either
 * from a peer over the API or from the devices screen, including after a failed load.
 */
package com.example.pttradio

import android.view.KeyEvent
import android.view.KeyEvent.*
import androidx.compose.ui.test.*
import com.example.pttradio.ptt.ConnectionState.ONLINE
import com.example.pttradio.ptt.PttController
import com.example.pttradio.ptt.RadioState
import com.example.pttradio.ptt.TransmitState.IDLE
import com.example.pttradio.service.PttForegroundService
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class KeysAndDevicesTest : RadioHost() {

    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun volumeAndCapturedKeysPressPttAndKeySettingsSurviveARestart() {
        val activity = startRadio()
        // The key is dispatched through the activity, and the helper returns whether the activity
        // consumed it.
        fun key(code: Int, action: Int = ACTION_DOWN): Boolean {
            var consumed = false
            activity.onActivity { consumed = it.dispatchKeyEvent(KeyEvent(action, code)) }
            return consumed
        }
        // With volume PTT off, volume up does not start a transmission.
        key(KEYCODE_VOLUME_UP)
        assertEquals(IDLE, state.transmit)
        tap("volume-ptt")
        assertTrue(key(KEYCODE_VOLUME_UP))
        // Any state other than IDLE counts, whether requesting or transmitting.
        waitUntil("talking") { state.transmit != IDLE }
        key(KEYCODE_VOLUME_UP, ACTION_UP)
        tap("set-ptt-key")
        // After set-ptt-key, the next key pressed becomes the PTT key, and that press is consumed.
        assertTrue(key(KEYCODE_CAMERA))
        tap("headset-ptt")
        // The service is destroyed and the controller state cleared, so only persisted settings
        // can bring the values back.
        service!!.destroy()
        PttController.update { RadioState() }
        PttForegroundService.start(app)
        waitUntil("restarted") { state.connection == ONLINE }
        assertEquals(listOf(true, true, KEYCODE_CAMERA), listOf(state.volumeKeyPttEnabled, state.headsetPttEnabled, state.ruggedPttKeyCode))
        assertTrue(shown("PTT key: " + keyCodeToString(KEYCODE_CAMERA)))
        assertTrue(key(KEYCODE_CAMERA))
        waitUntil("talking on the rugged key") { state.transmit != IDLE }
        tap("clear-ptt-key")
        assertTrue(shown("PTT key: none"))
    }

    @Test
    fun thisDeviceRevokedFromAnotherLeavesOnline() {
        startRadio()
        // A second device of alice revokes this device through the API.
        Peer("alice", deviceId = "other").call("/v1/devices/${graph.tokens.deviceId}/revoke", "")
        waitUntil("not online") { state.connection != ONLINE }
    }

    @Test
    fun devicesShowAnErrorRevokeAnotherDeviceThenThisOne() {
        startRadio()
        // With the main server stopped, the devices list fails to load.
        server.stopMain()
        click("devices")
        waitUntil("error") { shown("Failed to connect") }
        click("close-devices")
        server.startMain()
        // The Peer logs in as alice on device "other", which adds a second device to the list.
        Peer("alice", deviceId = "other")
        click("devices")
        waitUntil("list") { shown("This device") && shown("Peer") }
        click("revoke-other")
        waitUntil("reloaded") { shown(", revoked") }
        // Revoking this device signs out and stops the radio service.
        click("revoke-${graph.tokens.deviceId}")
        waitUntil("signed out") { compose.onAllNodesWithTag("sign-in").fetchSemanticsNodes().isNotEmpty() }
        assertNull(graph.tokens.accessToken())
        assertEquals(PttForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
