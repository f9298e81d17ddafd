/*
 * Motion styles named by PartnerEmotion entries; several emotions share one.
 */
package com.sysanor.offline.ui

enum class PartnerEmotionMotion { FLOAT, FLUTTER, DROP, POP, DRIFT, PULSE, SPARKLE, SPIN }
