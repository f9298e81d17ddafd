/*
 * Picks one PartnerEmotion for a partner by testing rules in a fixed priority and returning at the
 * first match, with CALM as the default.
 */
package com.sysanor.offline.ui

import com.sysanor.offline.domain.model.PartnerState

object PartnerEmotionResolver {
    fun resolve(
        partner: PartnerState,
        transientAnimation: String? = null,
        wonLastEncounter: Boolean = false,
    ): PartnerEmotion {
        if (partner.isDead) return PartnerEmotion.DOWN
        // A known transient animation overrides every state rule except death. Matching ignores
        // case and surrounding spaces; null or unknown values fall through.
        when (transientAnimation?.trim()?.lowercase().orEmpty()) {
            "attack", "battle", "hit" -> return PartnerEmotion.EXCITED
            "clean", "happy", "praise", "wake" -> return PartnerEmotion.HAPPY
            "angry", "scold" -> return PartnerEmotion.ANGRY
            "sleep" -> return PartnerEmotion.ASLEEP
            "feed", "eat" -> return PartnerEmotion.EATING
            "digivolve", "digivolution", "hatch" -> return PartnerEmotion.SPARKLE
        }
        if (partner.hasActiveCareCall) return PartnerEmotion.ATTENTION
        if (partner.isAsleep) return PartnerEmotion.ASLEEP
        // Thresholds are inclusive: sick 60 gives SICK, but sick 59 with virus 69 does not.
        if (partner.sick >= 60 || partner.virus >= 70) return PartnerEmotion.SICK
        if (partner.wasteCount > 0) return PartnerEmotion.ATTENTION
        if (partner.energy <= 20) return PartnerEmotion.EXHAUSTED
        if (partner.hunger >= 80) return PartnerEmotion.HUNGRY
        // Low happiness splits on discipline: happiness 20 with discipline 40 gives ANGRY, and
        // with discipline 41 gives SAD.
        if (partner.happiness <= 25) return if (partner.discipline <= 40) PartnerEmotion.ANGRY else PartnerEmotion.SAD
        // Checked only after every need rule, so a won encounter never hides hunger or sickness.
        if (wonLastEncounter || partner.happiness >= 70 || partner.bond >= 70) return PartnerEmotion.HAPPY
        return PartnerEmotion.CALM
    }
}
