/*
 * Tests VpetClockStore, which turns wall-clock readings into whole elapsed minutes per account id
 * for VpetEngine.tick. It banks those minutes in a journal that releases them only once enough
 * accumulate or a flush is requested. The store needs an Android context, which Robolectric
 * supplies.
 */
package com.sysanor.offline.domain

import androidx.test.core.app.ApplicationProvider
import com.sysanor.offline.domain.model.PartnerState
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpetClockStoreTest {
    private val store = VpetClockStore(ApplicationProvider.getApplicationContext())
    private val noon = 1_704_110_400_000L // 2024-01-01 12:00 UTC

    @Test
    fun claimedMinutesDriveTheNeedsTickAndBankTheJournal() {
        // The first claim for an account only sets the anchor and returns 0. Ids are trimmed, so "
        // acct " is the same clock.
        assertEquals(0L, store.claimElapsedMinutes("acct", noon - 30 * 60_000L))
        val minutes = store.claimElapsedMinutes(" acct ", noon)
        assertEquals(30L, minutes)
        // Thirty awake minutes raise hunger from 20 to 23, one point per 10 minutes.
        assertEquals(23, VpetEngine().tick(PartnerState(hunger = 20), minutes, 0, noon, ZoneOffset.UTC).hunger)
        assertEquals(30L, store.accrueJournalMinutes("acct", minutes, flush = false))
    }

    @Test
    fun partialMinutesCarryOverBackwardClocksReanchorAndSmallJournalsWaitForFlush() {
        store.claimElapsedMinutes("a", noon)
        // 150 seconds yield 2 minutes and carry 30 seconds, which the next 30 seconds turn into a
        // third minute.
        assertEquals(2L, store.claimElapsedMinutes("a", noon + 150_000L))
        assertEquals(1L, store.claimElapsedMinutes("a", noon + 180_000L))
        // A clock reading earlier than the anchor returns 0 and moves the anchor back to that
        // reading.
        assertEquals(0L, store.claimElapsedMinutes("a", noon))
        // Ninety days away are capped at 30 days' worth of minutes.
        assertEquals(30L * 24 * 60, store.claimElapsedMinutes("a", noon + 90L * 24 * 3_600_000L))
        store.alignToServer("a", noon)
        // After alignToServer, minutes count from the server time given.
        assertEquals(5L, store.claimElapsedMinutes("a", noon + 5 * 60_000L))

        // Small amounts of 3 and 1 stay banked until the flush returns all 4; a second flush finds
        // nothing.
        assertEquals(0L, store.accrueJournalMinutes("a", 3, flush = false))
        assertEquals(0L, store.accrueJournalMinutes("a", 1, flush = false))
        assertEquals(4L, store.accrueJournalMinutes("a", 0, flush = true))
        assertEquals(0L, store.accrueJournalMinutes("a", 0, flush = true))
    }
}
