/*
 * Private transmission starts only when all four connection and permission flags are true.
 */
package com.example.pttradio.ptt

fun canStartPrivateTransmission(
  liveConnected: Boolean,
  canTransmit: Boolean,
  channelReady: Boolean,
  localRoomConnected: Boolean,
): Boolean = liveConnected && canTransmit && channelReady && localRoomConnected
