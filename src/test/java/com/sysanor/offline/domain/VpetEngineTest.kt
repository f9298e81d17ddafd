package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import org.junit.Assert.assertEquals
import org.junit.Test

class VpetEngineTest {
    private val engine = VpetEngine()
    private val now = 1_700_000_000_000L

    @Test
    fun feedLowersHungerByStageAndCountsOverfeedOnlyWhenFull() {
        val hungry = PartnerState(stage = GrowthStage.ROOKIE, hunger = 60, happiness = 50, weightGrams = 300)
        val fed = engine.applyCareAction(hungry, CareAction.FEED, now)
        assertEquals(32, fed.hunger)
        assertEquals(51, fed.happiness)
        assertEquals(350, fed.weightGrams)
        assertEquals(0, fed.overfeedCount)
        assertEquals(1, engine.applyCareAction(hungry.copy(hunger = 10), CareAction.FEED, now).overfeedCount)
    }
}
