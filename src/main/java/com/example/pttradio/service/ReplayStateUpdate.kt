/*
 * Publishes whether a replay clip exists, and its label, to the PTT controller state; a null clip
 * clears both.
 */
package com.example.pttradio.service

import com.example.pttradio.ptt.PttController
import com.example.pttradio.replay.ReplayClip

internal fun updateReplayState(clip: ReplayClip?) {
    PttController.update {
        it.copy(
            replayAvailable = clip != null,
            lastReplayLabel = clip?.label,
        )
    }
}
