/*
 * Walks sign-in through RadioHost's helpers: tapping sign-in with nothing entered stores no access
 * token, a wrong password shows the sign-in-again message, signing in as alice then goes ONLINE as
 * Alice Archer, and a second launch opens on the talk button.
 */
package com.example.pttradio

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.pttradio.ptt.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : RadioHost() {
    @Test
    fun blankDoesNothingWrongPasswordShowsErrorThenSignsInAndStaysSignedIn() {
        val first = launch()
        compose.onNodeWithTag("sign-in").performClick()
        compose.waitForIdle()
        assertNull(graph.tokens.accessToken())

        signIn("alice", "wrong")
        // Wrapped in runCatching so waitUntil keeps polling until the message shows, rather than
        // failing on the first look.
        waitUntil("error") { runCatching { compose.onNodeWithText("Session expired — sign in again").assertIsDisplayed() }.isSuccess }

        signIn("alice")
        waitUntil("online") { state.connection == ConnectionState.ONLINE }
        assertEquals("Alice Archer", state.userName)
        compose.onNodeWithTag("ptt").assertIsDisplayed()

        // A stored token starts on the radio screen.
        first.close()
        launch()
        compose.onNodeWithTag("ptt").assertIsDisplayed()
    }
}
