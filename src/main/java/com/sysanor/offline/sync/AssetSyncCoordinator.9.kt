package com.sysanor.offline.sync

import com.sysanor.offline.data.local.dao.DigimonSpecDao
import com.sysanor.offline.data.local.dao.PartnerDao
import com.sysanor.offline.data.local.entity.DeviceLeaseEntity
import com.sysanor.offline.data.repo.PartnerRepository
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.sync.model.LeaseGrant
import com.sysanor.offline.sync.model.SyncManifest
import com.sysanor.offline.sync.model.TamerProfilePayload

/**
 * Reconciles the primary partner with the server copy, normalizes hex colour values, encodes loaded
 * partners as JSON with escaping, and builds a device lease entity from a lease grant.
 */
class AssetSyncCoordinator(
    private val digimonSpecDao: DigimonSpecDao,
    private val partnerDao: PartnerDao,
    private val partnerRepository: PartnerRepository,
) {
    private suspend fun reconcilePrimaryPartner(manifest: SyncManifest) {
        // Only the first loaded partner is reconciled, and nothing happens when the manifest has
        // no tamer or no loaded partners.
        val remotePrimary = manifest.customizations.tamer?.loadedPartners?.firstOrNull() ?: return
        // With no local partner, the merge starts from a fresh state whose id is the remote id
        // when it is positive, otherwise 1.
        val localCurrent = partnerDao.current()?.toDomain() ?: PartnerState(remotePrimary.id?.takeIf { it > 0L } ?: 1L)
        // The slug is trimmed and lowercased before the lookup, so " Agumon " and "agumon" find
        // the same spec.
        val speciesSlug = remotePrimary.speciesSlug.trim().lowercase()
        // A blank slug skips the lookup, and the merge runs with a null spec.
        val digimonSpec = if (speciesSlug.isBlank()) null else digimonSpecDao.bySlug(speciesSlug)
        val merged = CanonicalPartnerMerger.merge(
            localCurrent,
            remotePrimary,
            digimonSpec,
        )
        // The write is skipped when the merge leaves the partner equal to the local state.
        if (merged != localCurrent) {
            partnerRepository.save(merged)
        }
    }

    /**
     * Returns "#RRGGBB" in upper case. For example, "abc" gives "#AABBCC" and "12ab34" gives
     * "#12AB34". A blank value uses the trimmed fallback, and any other value uses the fallback
     * uppercased.
     */
    private fun normalizeHexColor(value: String, fallback: String): String {
        val candidate = value.trim().ifBlank { fallback.trim() }
        val hex = if (candidate.startsWith("#")) candidate else "#$candidate"
        // Three-digit shorthand doubles each digit to form the six-digit form.
        if (hex.matches(Regex("^#([0-9a-fA-F]{3})$"))) {
            val raw = hex.substring(1).uppercase()
            return "#${raw[0]}${raw[0]}${raw[1]}${raw[1]}${raw[2]}${raw[2]}"
        }
        return if (hex.matches(Regex("^#[0-9a-fA-F]{6}$"))) hex.uppercase() else fallback.uppercase()
    }

    private fun encodeLoadedPartners(tamer: TamerProfilePayload): String {
        // Returns an empty JSON array when there are no loaded partners.
        if (tamer.loadedPartners.isEmpty()) {
            return "[]"
        }
        // Numeric and boolean fields are written unquoted. Nullable ones become the JSON literal
        // null. String fields go through escapeJson.
        return tamer.loadedPartners.joinToString(prefix = "[", postfix = "]", separator = ",") { partner ->
            val idField = partner.id?.toString() ?: "null"
            val stateUpdatedAtField = partner.stateUpdatedAtEpochMs?.toString() ?: "null"
            "{" +
                "\"id\":$idField," +
                "\"state_updated_at_epoch_ms\":$stateUpdatedAtField," +
                "\"species_slug\":\"${escapeJson(partner.speciesSlug)}\"," +
                "\"species_name\":\"${escapeJson(partner.speciesName)}\"," +
                "\"nickname\":\"${escapeJson(partner.nickname)}\"," +
                "\"stage\":\"${escapeJson(partner.stage)}\"," +
                "\"hp\":${partner.hp}," +
                "\"mp\":${partner.mp}," +
                "\"hunger\":${partner.hunger}," +
                "\"energy\":${partner.energy}," +
                "\"virus\":${partner.virus}," +
                "\"happiness\":${partner.happiness}," +
                "\"discipline\":${partner.discipline}," +
                "\"care_mistakes\":${partner.careMistakes}," +
                "\"is_asleep\":${partner.isAsleep}," +
                "\"weight_grams\":${partner.weightGrams}," +
                "\"bond\":${partner.bond}," +
                "\"sick\":${partner.sick}," +
                "\"level\":${partner.level}," +
                "\"xp\":${partner.xp}," +
                "\"offense\":${partner.offense}," +
                "\"defense\":${partner.defense}," +
                "\"speed\":${partner.speed}," +
                "\"brains\":${partner.brains}," +
                "\"battles_won\":${partner.battlesWon}," +
                "\"battles_lost\":${partner.battlesLost}," +
                "\"digivolution_clock\":${partner.digivolutionClockMinutes}," +
                "\"digivolution_required_minutes\":${partner.digivolutionRequiredMinutes ?: "null"}," +
                "\"minutes_to_digivolution\":${partner.minutesToDigivolution ?: "null"}," +
                "\"lifecycle_plan\":{\"key\":\"${escapeJson(partner.lifecyclePlanKey)}\",\"status\":\"${escapeJson(partner.lifecyclePlanStatus)}\",\"type\":\"${escapeJson(partner.lifecycleType)}\",\"due_at_epoch_ms\":${partner.lifecycleDueAtEpochMs ?: "null"},\"target\":{\"slug\":\"${escapeJson(partner.lifecycleTargetSpeciesSlug)}\",\"name\":\"${escapeJson(partner.lifecycleTargetName)}\"}}," +
                "\"lifecycle_event\":{\"key\":\"${escapeJson(partner.lifecycleEventKey)}\",\"type\":\"${escapeJson(partner.lifecycleEventType)}\",\"queued_at_epoch_ms\":${partner.lifecycleEventAtEpochMs ?: "null"},\"from\":{\"slug\":\"${escapeJson(partner.lifecycleEventFromSpeciesSlug)}\"},\"tamer_xp\":{\"awarded\":${partner.lifecycleEventTamerXp}}}," +
                "\"total_steps\":${partner.totalSteps}," +
                "\"step_progress\":${partner.stepProgress}," +
                "\"adventure\":${partner.adventureJson.ifBlank { "{}" }}," +
                "\"training_sessions\":${partner.trainingSessions}," +
                "\"overfeed_count\":${partner.overfeedCount}," +
                "\"technique_count\":${partner.techniqueCount}," +
                "\"effort\":${partner.effort}," +
                "\"trophies\":${partner.trophies}," +
                "\"battle_100_plus\":${partner.battle100Plus}," +
                "\"has_x_antibody\":${partner.hasXAntibody}," +
                "\"waste_count\":${partner.wasteCount}," +
                "\"lights_on\":${partner.lightsOn}," +
                "\"scheduled_sleep\":${partner.scheduledSleep}," +
                "\"care_call_reason\":\"${escapeJson(partner.careCallReason)}\"," +
                "\"personality\":{" +
                "\"key\":\"${escapeJson(partner.personalityKey)}\"," +
                "\"label\":\"${escapeJson(partner.personalityLabel)}\"," +
                "\"expression_label\":\"${escapeJson(partner.personalityExpressionLabel)}\"," +
                "\"characteristic\":\"${escapeJson(partner.personalityCharacteristic)}\"," +
                "\"voice_label\":\"${escapeJson(partner.personalityVoiceLabel)}\"," +
                "\"catchphrase\":\"${escapeJson(partner.personalityCatchphrase)}\"," +
                "\"current_phrase\":\"${escapeJson(partner.personalityCurrentPhrase)}\"," +
                "\"favorite_activities\":[\"${escapeJson(partner.personalityFavoriteActivity)}\"]," +
                "\"favorite_food\":\"${escapeJson(partner.personalityFavoriteFood)}\"," +
                "\"disliked_food\":\"${escapeJson(partner.personalityDislikedFood)}\"," +
                "\"passive\":{\"label\":\"${escapeJson(partner.personalityPassiveLabel)}\",\"description\":\"${escapeJson(partner.personalityPassiveDescription)}\"}," +
                "\"growth\":{\"favored_stat\":\"${escapeJson(partner.personalityFavoredStat)}\"}," +
                "\"quirks\":${partner.personalityQuirksJson.ifBlank { "[]" }}" +
                "}" +
                "}"
        }
    }

    /**
     * The backslash is replaced first so the backslashes added by the later replacements are not
     * doubled again.
     */
    private fun escapeJson(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    /**
     * deviceId always comes from fallbackDeviceId, and lastSnapshotId is carried over from the
     * previous lease.
     */
    private fun LeaseGrant.toEntity(
        previous: DeviceLeaseEntity?,
        fallbackDeviceId: String,
    ): DeviceLeaseEntity {
        // lastAckedActionSeq prefers the server value, then the previous lease, then 0.
        return DeviceLeaseEntity(
            accountId = accountId,
            leaseId = leaseId,
            deviceId = fallbackDeviceId,
            keyId = keyId,
            status = status,
            issuedAtEpochMs = issuedAtEpochMs,
            expiresAtEpochMs = expiresAtEpochMs,
            lastSnapshotId = previous?.lastSnapshotId,
            lastAckedActionSeq = serverAckedActionSeq ?: previous?.lastAckedActionSeq ?: 0L,
            // A blank server hash keeps the previous hash, or starts the chain at "GENESIS" without a previous lease.
            lastActionHash = serverActionHash?.trim().orEmpty().ifBlank { if (previous != null) previous.lastActionHash else "GENESIS" },
            serverTimeEpochMs = serverTimeEpochMs,
        )
    }

    companion object {
    }
}
