package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.local.entity.AdventureProgressEntity
import kotlinx.coroutines.flow.MutableStateFlow

class SysanorViewModel : ViewModel() {
    private var pendingTrackedStepJournal: Int = 0

    private val _ui =
        MutableStateFlow(
            SysanorUiState()
        )

    private suspend fun flushTrackedStepJournal(scheduleSync: Boolean = true) {
        // Zero or negative counts journal nothing.
        if (pendingTrackedStepJournal <= 0) return
        val current = _ui.value.partner
        val accountId = _ui.value.activeAccountId
        // Throws IllegalArgumentException when there is no active account, because
        // ensureAdventureProgress requires a non-blank id.
        val progress = ensureAdventureProgress(accountId)
        // The counter is cleared before the suspending append, so steps counted during that call
        // build up for the next flush and are not journaled twice.
        val steps = pendingTrackedStepJournal
        pendingTrackedStepJournal = 0
        appendAction(
            actionType = "steps.add",
            mapOf(
                "steps" to steps,
                "partner_id" to current.id,
                "total_steps" to current.totalSteps,
                "source" to "tracker",
                "adventure" to adventureProgressPayload(progress),
            ),
            scheduleSync = scheduleSync,
        )
    }

    private suspend fun flushPendingVpetJournal() {
        val accountId = _ui.value.activeAccountId.trim()
        if (accountId.isBlank()) return

        var minutesToJournal =
            AppContainer.vpetClockStore.accrueJournalMinutes(
                accountId = accountId,
                currentGlobalEpochMs = 0L,
                resetGlobalClock = true,
            )
        if (minutesToJournal <= 0) return
        // The partner is read once, so every batch carries the same snapshot.
        val current = _ui.value.partner
        // Journal the elapsed minutes in entries of at most one day each.
        while (minutesToJournal > 0) {
            // For example, 3000 pending minutes are journaled as 1440, 1440 and 120.
            val batch = minutesToJournal.coerceAtMost(1_440L)
            AppContainer.actionJournalRecorder.record(
                actionType = "tick.foreground",
                payload =
                    mapOf(
                        "minutes" to batch,
                        "partner_id" to current.id,
                        "age_minutes" to current.ageMinutes,
                        "waste_count" to current.wasteCount,
                        "care_call_reason" to current.careCallReason,
                        "lights_on" to current.lightsOn,
                        "scheduled_sleep" to current.scheduledSleep,
                    ),
            )
            minutesToJournal -= batch
        }
    }

    private suspend fun ensureAdventureProgress(accountId: String): AdventureProgressEntity {
        val normalizedAccountId = accountId.trim()
        require(normalizedAccountId.isNotBlank()) { "adventure_account_missing" }
        val dao = AppContainer.database.adventureProgressDao()
        val existing = dao.byAccount(normalizedAccountId)
        if (existing == null) {
            val created =
                AdventureProgressEntity(
                    accountId = normalizedAccountId,
                    runSeed = newAdventureRunSeed(normalizedAccountId),
                    updatedAtEpochMs = System.currentTimeMillis(),
                )
            dao.upsert(created)
            return created
        }
        // A row with a seed is returned untouched; only a blank-seeded row is reseeded and
        // normalized below.
        if (existing.runSeed.isNotBlank()) return existing

        val seeded =
            existing.copy(
                runSeed = newAdventureRunSeed(normalizedAccountId, existing.updatedAtEpochMs),
                runStatus = "active",
                floor = existing.floor.coerceAtLeast(1),
                maxFloor = existing.maxFloor.coerceAtLeast(existing.floor.coerceAtLeast(1)),
                nodeX = existing.nodeX.coerceIn(0, 14),
                nodeY = existing.nodeY.coerceIn(0, 14),
                revision = existing.revision + 1,
                updatedAtEpochMs = System.currentTimeMillis(),
            )
        dao.upsert(seeded)
        return seeded
    }

}
