/*
 * Each emotion pairs a display symbol with a motion style. urgent is true only for DOWN,
 * ATTENTION, SICK, EXHAUSTED and HUNGRY, and it defaults to false for the rest.
 */
package com.sysanor.offline.ui

enum class PartnerEmotion(val symbol: String, val motion: PartnerEmotionMotion, val urgent: Boolean = false) {
    DOWN("💫", PartnerEmotionMotion.SPIN, urgent = true),
    ATTENTION("❕", PartnerEmotionMotion.POP, urgent = true),
    ASLEEP("💤", PartnerEmotionMotion.DRIFT),
    SICK("🤒", PartnerEmotionMotion.PULSE, urgent = true),
    EXHAUSTED("💧", PartnerEmotionMotion.DROP, urgent = true),
    HUNGRY("🍖", PartnerEmotionMotion.PULSE, urgent = true),
    ANGRY("💢", PartnerEmotionMotion.POP),
    SAD("😢", PartnerEmotionMotion.FLOAT),
    HAPPY("😊", PartnerEmotionMotion.FLOAT),
    CALM("🦋", PartnerEmotionMotion.FLUTTER),
    EATING("😋", PartnerEmotionMotion.POP),
    EXCITED("💥", PartnerEmotionMotion.POP),
    SPARKLE("✨", PartnerEmotionMotion.SPARKLE),
}
