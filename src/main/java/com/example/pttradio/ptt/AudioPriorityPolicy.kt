/*
 * Picks which active group should get audio focus among ranked candidates.
 */
package com.example.pttradio.ptt

object AudioPriorityPolicy {
    fun focusGroupId(
        activeGroupIds: Set<String>,
        candidates: Collection<AudioPriorityCandidate>,
    ): String? {
        // Highest priority wins, and a tie goes to the transmit group; if no candidate is active
        // the result is null.
        return candidates
            .asSequence()
            .filter { it.groupId in activeGroupIds }
            .maxWithOrNull(
                compareBy<AudioPriorityCandidate> { it.priority }
                    .thenBy { it.isTransmitGroup },
            )
            ?.groupId
    }
}
