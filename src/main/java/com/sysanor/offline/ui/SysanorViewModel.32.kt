package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.data.local.entity.TamerProfileEntity
import com.sysanor.offline.domain.DigivolutionClockSummary
import com.sysanor.offline.sync.Hashing

import java.util.Base64

import kotlin.math.max
import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

class SysanorViewModel(
    internal val strings: AndroidStringResolver = AndroidStringResolver(),
) : ViewModel() {

    private fun TamerProfileEntity?.toJogressUi(): JogressUiState {
        // A missing profile, blank or unparseable JSON, or no "jogress" object all give the
        // default state, never an exception.
        if (this == null || rawPayloadJson.isBlank()) return JogressUiState()
        val root = runCatching { JSONObject(rawPayloadJson) }.getOrNull() ?: return JogressUiState()
        val jogress = root.optJSONObject("jogress") ?: return JogressUiState()
        val backups = mutableListOf<JogressBackupUi>()
        val backupsJson = jogress.optJSONArray("backup_slots") ?: JSONArray()
        for (index in 0 until backupsJson.length()) {
            val value = backupsJson.optJSONObject(index) ?: continue
            val snapshotId = value.optLong("snapshot_id", 0L)
            // Entries without a positive snapshot_id are dropped, so every listed backup has a
            // usable id.
            if (snapshotId <= 0L) continue
            backups += JogressBackupUi(
                snapshotId = snapshotId,
                sourceTamerDigimonId = value.optLong("source_tamer_digimon_id", 0L),
                speciesSlug = value.optString("species_slug", "").trim(),
                speciesName = value.optString("species_name", "Digimon").trim(),
                nickname = value.optString("nickname", "").trim(),
                stage = value.optString("stage", "").trim(),
                attribute = value.optString("attribute", "").trim(),
                level = value.optInt("level", 1).coerceAtLeast(1),
            )
        }
        val routes = mutableListOf<JogressRouteUi>()
        val routesJson = jogress.optJSONArray("routes") ?: JSONArray()
        for (index in 0 until routesJson.length()) {
            val value = routesJson.optJSONObject(index) ?: continue
            val digivolutionId = value.optLong("digivolution_id", 0L)
            val primaryId = value.optLong("primary_tamer_digimon_id", 0L)
            // A route needs both a positive digivolution id and a positive primary id, or it is
            // skipped with all its options.
            if (digivolutionId <= 0L || primaryId <= 0L) continue
            val options = mutableListOf<JogressRouteOptionUi>()
            val backupOptions = value.optJSONArray("backup_options") ?: JSONArray()
            for (optionIndex in 0 until backupOptions.length()) {
                val option = backupOptions.optJSONObject(optionIndex) ?: continue
                val snapshotId = option.optLong("snapshot_id", 0L)
                if (snapshotId <= 0L) continue
                // For backup options tamerDigimonId holds the snapshot id; backup options always
                // come before link options in the list.
                options += JogressRouteOptionUi(
                    kind = "backup",
                    tamerDigimonId = snapshotId,
                    label = strings.get(
                        R.string.vm_jogress_backup_option,
                        option.optString("nickname", "").trim().ifBlank { option.optString("species_name", strings.get(R.string.vm_digimon)).trim() },
                    ),
                    eligible = option.optBoolean("eligible", false),
                    reason = option.optString("reason", "criteria_not_met").trim(),
                )
            }
            val linkOptions = value.optJSONArray("link_options") ?: JSONArray()
            for (optionIndex in 0 until linkOptions.length()) {
                val option = linkOptions.optJSONObject(optionIndex) ?: continue
                val partnerId = option.optLong("tamer_digimon_id", 0L)
                if (partnerId <= 0L) continue
                options += JogressRouteOptionUi(
                    kind = "link",
                    tamerDigimonId = partnerId,
                    label = strings.get(
                        R.string.vm_jogress_link_option,
                        option.optString("nickname", "").trim().ifBlank { option.optString("species_name", strings.get(R.string.vm_digimon)).trim() },
                    ),
                    eligible = option.optBoolean("eligible", false),
                    reason = option.optString("reason", "criteria_not_met").trim(),
                )
            }
            routes += JogressRouteUi(
                digivolutionId = digivolutionId,
                primaryTamerDigimonId = primaryId,
                fromName = value.optString("from_name", strings.get(R.string.vm_digimon)).trim(),
                targetName = value.optString("to_name", strings.get(R.string.vm_jogress)).trim(),
                targetStage = value.optString("to_stage", "").trim(),
                criteriaSummary = value.optString("criteria_summary", strings.get(R.string.vm_compatible_partner_required)).trim(),
                ready = value.optBoolean("ready", false),
                options = options,
            )
        }
        val activeFusions = mutableListOf<JogressFusionUi>()
        val fusionsJson = jogress.optJSONArray("active_fusions") ?: JSONArray()
        for (index in 0 until fusionsJson.length()) {
            val value = fusionsJson.optJSONObject(index) ?: continue
            val fusionId = value.optLong("fusion_id", 0L)
            if (fusionId <= 0L) continue
            activeFusions += JogressFusionUi(
                fusionId = fusionId,
                mode = value.optString("mode", "link").trim(),
                fromName = value.optString("from_name", strings.get(R.string.vm_digimon)).trim(),
                partnerName = value.optString("partner_name", strings.get(R.string.vm_partner)).trim(),
                targetName = value.optString("to_name", strings.get(R.string.vm_jogress)).trim(),
                turnBackAvailable = value.optBoolean("turn_back_available", true),
            )
        }
        return JogressUiState(
            backupCapacity = jogress.optInt("backup_capacity", 1).coerceAtLeast(1),
            backups = backups,
            loadedPartners = partnerRows(jogress, "loaded_partners"),
            storedPartners = partnerRows(jogress, "stored_partners"),
            routes = routes,
            activeFusions = activeFusions,
        )
    }

    /**
     * Returns an empty list when the key is missing; rows without a positive tamer_digimon_id are
     * skipped.
     */
    private fun partnerRows(jogress: JSONObject, key: String): List<JogressPartnerUi> {
        val array = jogress.optJSONArray(key) ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                val tamerDigimonId = value.optLong("tamer_digimon_id", 0L)
                if (tamerDigimonId <= 0L) continue
                add(
                    JogressPartnerUi(
                        tamerDigimonId = tamerDigimonId,
                        speciesSlug = value.optString("species_slug", "").trim(),
                        speciesName = value.optString("species_name", "Digimon").trim(),
                        nickname = value.optString("nickname", "").trim(),
                        stage = value.optString("stage", "").trim(),
                        attribute = value.optString("attribute", "").trim(),
                        level = value.optInt("level", 1).coerceAtLeast(1),
                        isLoaded = value.optBoolean("is_loaded", key == "loaded_partners"),
                        isAsleep = value.optBoolean("is_asleep", false),
                        isDead = value.optBoolean("is_dead", false),
                    ),
                )
            }
        }
    }

    // Expands "#RGB" to "#RRGGBB"; anything that is not a valid colour falls back.
    private fun normalizeHex(value: String, fallback: String): String {
        val candidate = value.trim().ifBlank { fallback.trim() }
        val prefixed = if (candidate.startsWith("#")) candidate else "#$candidate"
        val short = Regex("^#([0-9a-fA-F]{3})$").find(prefixed)
        if (short != null) {
            val expanded = short.groupValues[1].uppercase()
            // Example: "f0a" becomes "#FF00AA".
            return "#${expanded[0]}${expanded[0]}${expanded[1]}${expanded[1]}${expanded[2]}${expanded[2]}"
        }
        // The fallback is only uppercased here; it is not prefixed, expanded or checked.
        return if (Regex("^#[0-9a-fA-F]{6}$").matches(prefixed)) prefixed.uppercase() else fallback.uppercase()
    }

    // Code layout: "v1|slug|offense|defense|speed|brains|hp|mp|checksum", optionally URL-safe Base64;
    // the checksum is the first 8 hex chars of the SHA-256 of the first eight fields.
    private fun decodeLocalLinkCode(encoded: String): LocalLinkSnapshot? {
        // Codes that are not valid URL-safe Base64 are read as plain text, so both the encoded and
        // the raw "v1|..." forms are accepted.
        val decoded = runCatching {
            String(Base64.getUrlDecoder().decode(encoded.trim()), Charsets.UTF_8)
        }.getOrDefault(encoded.trim())
        val parts = decoded.split('|')
        // Exactly nine fields are required, so a slug containing '|' makes the code unreadable.
        if (parts.size != 9 || parts.firstOrNull() != "v1") return null
        // The checksum covers the first eight fields exactly as received, untrimmed, so added
        // spaces in any field make it fail.
        val payload = parts.take(8).joinToString("|")
        val checksum = parts.lastOrNull()?.trim().orEmpty().lowercase()
        // A checksum mismatch rejects the code before any field is parsed.
        if (checksum != Hashing.sha256Hex(payload.encodeToByteArray()).take(8)) return null
        val speciesSlug = parts.getOrNull(1)?.trim()?.lowercase().orEmpty()
        if (speciesSlug.isBlank()) return null
        return LocalLinkSnapshot(
            speciesSlug = speciesSlug,
            offense = parts.getOrNull(2)?.toIntOrNull() ?: return null,
            defense = parts.getOrNull(3)?.toIntOrNull() ?: return null,
            speed = parts.getOrNull(4)?.toIntOrNull() ?: return null,
            brains = parts.getOrNull(5)?.toIntOrNull() ?: return null,
            hp = parts.getOrNull(6)?.toIntOrNull() ?: return null,
            mp = parts.getOrNull(7)?.toIntOrNull() ?: return null,
        )
    }

    private fun localLinkPower(offense: Int, defense: Int, speed: Int, brains: Int, hp: Int, mp: Int): Int {
        // Negative hp or mp add nothing, and the result is never below 1. Example: offense 10,
        // defense 10, speed 5, brains 5, hp 80, mp 50 gives 30 + 30 + 10 + 10 + 10 + 5 = 95.
        return max(1, offense * 3 + defense * 3 + speed * 2 + brains * 2 + max(0, hp) / 8 + max(0, mp) / 10)
    }

    /**
     * Keeps percentages in 0..100; for example 130 becomes 100 and -5 becomes 0.
     */
    private fun clamp100(value: Int): Int = value.coerceIn(0, 100)

    fun DigivolutionClockSummary.toUi(): DigivolutionClockUi = DigivolutionClockUi(
        elapsedMinutes = elapsedMinutes,
        requiredMinutes = requiredMinutes,
        remainingMinutes = remainingMinutes,
        progress = progress,
        isPaused = isPaused,
        pausedReason = pausedReason.orEmpty(),
        isReady = isReady,
    )

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // The factory always builds the view model with a default string resolver.
            initializer { SysanorViewModel() }
        }
    }
}
