package com.sysanor.offline.data.repo

import com.sysanor.offline.domain.model.PartnerState
import kotlinx.coroutines.flow.StateFlow

/**
 * Callers observe the current partner and persist changes through the suspending save.
 */
interface PartnerRepository {
    val partner: StateFlow<PartnerState>
    suspend fun save(state: PartnerState)
}
