/*
 * Ordered quality levels, with UNKNOWN first and then best to worst.
 */
package com.example.pttradio.ptt

enum class RadioQuality {
  UNKNOWN,
  EXCELLENT,
  GOOD,
  WEAK,
  POOR,
}
