package com.sysanor.offline.sync

import com.sysanor.offline.data.local.dao.AttackSpecDao
import com.sysanor.offline.data.local.dao.DigimonSpecDao
import com.sysanor.offline.data.local.dao.SpriteAssetDao
import com.sysanor.offline.data.local.entity.AttackSpecEntity
import com.sysanor.offline.data.local.entity.DigimonSpecEntity
import com.sysanor.offline.data.local.entity.SpriteAssetEntity
import com.sysanor.offline.sync.model.SyncManifest

class AssetSyncCoordinator(
    private val digimonSpecDao: DigimonSpecDao,
    private val attackSpecDao: AttackSpecDao,
    private val spriteAssetDao: SpriteAssetDao,
) {
    // Replaces the stored digimon, attack and sprite rows with the valid rows
    // from the manifest's content pack.
    private suspend fun persistContentPack(manifest: SyncManifest) {
        val contentPack = manifest.contentPack
        // Without a payload the stored rows are kept as they are, not cleared.
        if (!contentPack.hasPayload) {
            return
        }

        // One timestamp is taken up front so all digimon rows from this pack share the same
        // updatedAt.
        val now = System.currentTimeMillis()
        // A blank pack version falls back to the trimmed snapshot id, so every digimon row gets a
        // non-blank version whenever either value is set.
        val contentPackVersion = contentPack.version
            .trim()
            .ifBlank { manifest.snapshotId.trim() }

        val digimonSpecs = mutableListOf<DigimonSpecEntity>()
        contentPack.digimon.forEach { payload ->
            val slug = payload.slug.trim().lowercase()
            if (slug.isBlank()) {
                return@forEach
            }

            digimonSpecs += DigimonSpecEntity(
                slug = slug,
                name = payload.name.trim().ifBlank { slug },
                stage = payload.stage.trim(),
                family = payload.family.trim(),
                type = payload.type.trim(),
                signatureAttackSlug = payload.signatureAttackSlug.trim().lowercase(),
                baseHp = payload.baseHp.coerceAtLeast(1),
                baseMp = payload.baseMp.coerceAtLeast(0),
                baseOffense = payload.baseOffense.coerceAtLeast(1),
                baseDefense = payload.baseDefense.coerceAtLeast(1),
                baseSpeed = payload.baseSpeed.coerceAtLeast(1),
                baseBrains = payload.baseBrains.coerceAtLeast(1),
                evolutionTargetsJson = payload.evolutionTargetsJson.ifBlank { "[]" },
                updatedAt = now,
                version = contentPackVersion,
            )
        }

        val attackSpecs = mutableListOf<AttackSpecEntity>()
        contentPack.attackSpecs.forEach { payload ->
            val id = payload.id.trim()
            val attackSlug = payload.attackSlug.trim().lowercase()
            val ownerSlug = payload.ownerSlug.trim().lowercase()
            // Rows missing any key field are dropped silently rather than failing the whole pack.
            if (id.isBlank() || attackSlug.isBlank() || ownerSlug.isBlank()) {
                return@forEach
            }

            attackSpecs += AttackSpecEntity(
                id = id,
                attackSlug = attackSlug,
                ownerSlug = ownerSlug,
                name = payload.name.trim().ifBlank { attackSlug },
                element = payload.element.trim().ifBlank { "Neutral" },
                power = payload.power.coerceAtLeast(0),
                mpCost = payload.mpCost.coerceAtLeast(0),
                accuracy = payload.accuracy.coerceIn(0, 100),
                usableStage = payload.usableStage.trim().ifBlank { "Any" },
                canLearn = payload.canLearn,
            )
        }

        val spriteAssets = mutableListOf<SpriteAssetEntity>()
        contentPack.spriteAssets.forEach { payload ->
            val id = payload.id.trim()
            val digimonSlug = payload.digimonSlug.trim().lowercase()
            val relativePath = payload.relativePath.trim()
            if (id.isBlank() || digimonSlug.isBlank() || relativePath.isBlank()) {
                return@forEach
            }

            spriteAssets += SpriteAssetEntity(
                id = id,
                digimonSlug = digimonSlug,
                animationType = payload.animationType.trim().ifBlank { "idle" },
                frameKey = payload.frameKey.trim(),
                frameIndex = payload.frameIndex.coerceAtLeast(0),
                durationMs = payload.durationMs.coerceIn(50L, 5000L),
                isLooping = payload.isLooping,
                isSilhouette = payload.isSilhouette,
                relativePath = relativePath,
                sha256 = payload.sha256.trim().lowercase(),
                byteSize = payload.byteSize.coerceAtLeast(0L),
            )
        }

        // All three tables are cleared before anything is written, so the pack replaces stored
        // content entirely. A pack whose rows all fail validation leaves the tables empty.
        digimonSpecDao.clearAll()
        attackSpecDao.clearAll()
        spriteAssetDao.clearAll()

        // Empty lists skip the upsert call; the tables stay cleared.
        if (digimonSpecs.isNotEmpty()) {
            digimonSpecDao.upsertAll(digimonSpecs)
        }
        if (attackSpecs.isNotEmpty()) {
            attackSpecDao.upsertAll(attackSpecs)
        }
        if (spriteAssets.isNotEmpty()) {
            spriteAssetDao.upsertAll(spriteAssets)
        }
    }
}
