/*
 * Keeps the current partner in storage reached through PartnerDao, exposing it as a StateFlow that
 * always holds a value and replacing it on save. Saves wait for the default row to be seeded, then
 * report the stored state to a caller-supplied callback.
 */
package com.sysanor.offline.data.repo

import com.sysanor.offline.data.local.dao.PartnerDao
import com.sysanor.offline.domain.model.PartnerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RoomPartnerRepository(
    private val partnerDao: PartnerDao,
    private val onPartnerSaved: (PartnerState) -> Unit = {}
) : PartnerRepository {

    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // A missing row maps to a partner with the default id, and eager sharing starts collecting at
    // construction, so readers see that default before the first query emits.
    override val partner: StateFlow<PartnerState> = partnerDao.observeCurrent()
        .map { entity -> entity?.toDomain() ?: PartnerState(id = DEFAULT_PARTNER_ID) }
        .stateIn(repoScope, SharingStarted.Eagerly, PartnerState(id = DEFAULT_PARTNER_ID))

    // Seeds the default partner row once; save() waits for it before writing.
    private val bootstrapJob = repoScope.launch {
        partnerDao.insertIfEmpty(PartnerState(id = DEFAULT_PARTNER_ID).toEntity())
    }

    override suspend fun save(state: PartnerState) {
        bootstrapJob.join()
        partnerDao.replaceCurrent(state.toEntity())
        // Runs only after replaceCurrent returns, so a failed write never reaches the callback.
        onPartnerSaved(state)
    }

    companion object {
        private const val DEFAULT_PARTNER_ID = 1L
    }
}
