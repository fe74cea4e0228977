/*
 * Describes one selectable audio route and whether it is selected.
 */
package com.example.pttradio.ptt

data class AudioRouteState(
    val id: String,
    val name: String,
    val selected: Boolean,
)
