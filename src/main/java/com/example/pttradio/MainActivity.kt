/*
 * Hosts the Compose UI and turns hardware key events into push-to-talk presses and releases on
 * PttController. Calling captureNextHardwarePttKey arms a one-shot flag, so the next qualifying
 * key press is saved as the rugged PTT key instead of being handled. Pausing sends a release, so a
 * press whose key-up never reaches this activity is still followed by one.
 */
package com.example.pttradio

import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.example.pttradio.ptt.PttController
import com.example.pttradio.ptt.isConfiguredHardwarePttKey

class MainActivity : ComponentActivity() {
    private var captureNextPttKey = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WalkieTalkieApp() }
    }

    fun captureNextHardwarePttKey() {
        captureNextPttKey = true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The first key press after capture is requested becomes the rugged PTT key (Back is ignored).
        if (captureNextPttKey && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && event.keyCode != KeyEvent.KEYCODE_BACK) {
            // Clearing the flag first makes capture one-shot. Returning true consumes the key, so
            // it neither keys PTT nor reaches the system.
            captureNextPttKey = false
            PttController.setRuggedPttKeyCode(event.keyCode)
            return true
        }
        val state = PttController.state.value
        val volumeEnabled = state.volumeKeyPttEnabled
        val configuredKeyCode = state.ruggedPttKeyCode
        if (event.keyCode.isConfiguredHardwarePttKey(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, volumeEnabled, configuredKeyCode)) {
            when (event.action) {
                // Only the first down event presses. Auto-repeat events from a held key are
                // consumed without pressing again.
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) PttController.pressed()
                KeyEvent.ACTION_UP -> PttController.released()
            }
            // Matching keys are consumed for every action, including ones other than down and up,
            // so none reach super.dispatchKeyEvent.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        PttController.released()
        super.onPause()
    }
}
