/*
 * Names the three ways a group's audio can be treated.
 */
package com.example.pttradio.ptt

enum class AudioTreatment {
    INACTIVE,
    FOCUSED,
    DUCKED,
}
