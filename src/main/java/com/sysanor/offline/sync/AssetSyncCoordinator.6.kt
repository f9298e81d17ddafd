package com.sysanor.offline.sync

import com.sysanor.offline.data.local.dao.SysanorCustomizationDao
import com.sysanor.offline.data.local.entity.SysanorCustomizationEntity
import com.sysanor.offline.sync.model.SyncManifest
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.max

class AssetSyncCoordinator(
    private val sysanorCustomizationDao: SysanorCustomizationDao,
    private val assetDownloader: AssetDownloader,
) {
    private fun removeDeletedAssets(baseDir: File, removedPaths: List<String>): Int {
        if (removedPaths.isEmpty()) return 0
        var removedCount = 0
        removedPaths.forEach { relativePath ->
            val localFile = AssetPathPolicy.resolve(baseDir, relativePath)
            // Missing paths and directories are skipped, and a failed delete is neither counted
            // nor reported.
            if (localFile.exists() && localFile.isFile) {
                if (localFile.delete()) {
                    removedCount += 1
                }
            }
        }
        return removedCount
    }

    private suspend fun downloadAssets(
        baseDir: File,
        authToken: String,
        manifest: SyncManifest,
    ): Int {
        var downloadedCount = 0

        // Any failure throws mid-loop, and assets already written by earlier iterations stay on
        // disk.
        manifest.assets.forEach { asset ->
            val localFile = AssetPathPolicy.resolve(baseDir, asset.relativePath)

            // The hash format is checked before downloading, so a malformed manifest entry fails
            // without any network request.
            if (!asset.sha256.matches(Regex("^[0-9a-fA-F]{64}$"))) {
                throw IllegalStateException("Invalid SHA-256 for ${asset.id}")
            }
            val payload = assetDownloader.downloadAsset(asset, authToken = authToken)
            // A byteSize of zero or less skips the size check; the hash check below still applies.
            if (asset.byteSize > 0L && payload.size.toLong() != asset.byteSize) {
                throw IllegalStateException("Size mismatch for ${asset.id}")
            }
            val hash = Hashing.sha256Hex(payload)
            if (!hash.equals(asset.sha256, ignoreCase = true)) {
                throw IllegalStateException("Hash mismatch for ${asset.id}")
            }

            val parent = localFile.parentFile
                ?: throw IllegalStateException("Asset has no parent directory: ${asset.id}")
            if (!parent.exists() && !parent.mkdirs()) {
                throw IllegalStateException("Could not create asset directory for ${asset.id}")
            }
            // Write to a temp file beside the target, then move it into place so readers never see a partial file.
            val tempFile = File.createTempFile(".${localFile.name}.", ".tmp", parent)
            try {
                tempFile.writeBytes(payload)
                try {
                    Files.move(
                        tempFile.toPath(),
                        localFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(tempFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move the temp file no longer exists; it remains only when the
                // write or move failed.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            }

            downloadedCount += 1
        }

        return downloadedCount
    }

    /**
     * Rejects the manifest unless it is unexpired and carries a valid signature; an expiry equal
     * to the current time still passes.
     */
    private fun verifyManifestWindow(manifest: SyncManifest, authToken: String) {
        val now = System.currentTimeMillis()
        if (manifest.expiresAtEpochMs < now) {
            throw IllegalStateException("Manifest is expired")
        }
        if (manifest.signature.isBlank()) {
            throw IllegalStateException("Manifest signature missing")
        }

        // A missing or blank algorithm is treated as "hmac-sha256-bearer-v1", which is also the
        // only algorithm accepted.
        val signatureAlgo = manifest.signatureAlgo
            ?.trim()
            ?.lowercase()
            ?.ifBlank { "hmac-sha256-bearer-v1" }
            ?: "hmac-sha256-bearer-v1"
        val signatureMaterial = manifest.signatureMaterial?.trim().orEmpty()

        if (signatureAlgo != "hmac-sha256-bearer-v1") {
            throw IllegalStateException("Unsupported manifest signature algorithm: $signatureAlgo")
        }
        if (signatureMaterial.isBlank()) {
            throw IllegalStateException("Manifest signature material missing")
        }
        val tokenMaterial = authToken.trim()
        if (tokenMaterial.isBlank()) {
            throw IllegalStateException("Manifest signature cannot be verified without auth token")
        }

        // The expected signature comes from the trimmed signature material and the trimmed auth
        // token, so surrounding whitespace in either does not change the result.
        val expectedSignature = Hashing.hmacSha256Hex(signatureMaterial.encodeToByteArray(), tokenMaterial)
        if (!Hashing.secureEqualsHex(expectedSignature, manifest.signature)) {
            throw IllegalStateException("Manifest signature mismatch")
        }
    }

    private fun verifyLeaseBinding(manifest: SyncManifest, expectedLeaseId: String) {
        if (manifest.leaseId != expectedLeaseId) {
            throw IllegalStateException("Manifest lease mismatch")
        }
    }

    private fun verifyAccountBinding(manifest: SyncManifest, expectedAccountId: String) {
        if (manifest.accountId != expectedAccountId) {
            throw IllegalStateException("Manifest account mismatch")
        }
    }

    private suspend fun persistSysanorCustomization(
        accountId: String,
        manifest: SyncManifest,
    ) {
        // Without a customization in the manifest nothing is written and any stored row stays as
        // it is.
        val custom = manifest.customizations.sysanor ?: return
        val now = System.currentTimeMillis()
        sysanorCustomizationDao.upsert(
            SysanorCustomizationEntity(
                accountId = accountId,
                version = max(1, custom.version),
                updatedAtEpochMs = custom.updatedAtEpochMs ?: now,
                bodyBgHex = normalizeHexColor(custom.bodyBgHex, "#D4483A"),
                accentBgHex = normalizeHexColor(custom.accentBgHex, "#545458"),
                buttonTopBgHex = normalizeHexColor(custom.buttonTopBgHex, "#545458"),
                buttonMiddleBgHex = normalizeHexColor(custom.buttonMiddleBgHex, "#545458"),
                buttonBottomBgHex = normalizeHexColor(custom.buttonBottomBgHex, "#545458"),
                snapshotId = manifest.snapshotId,
                rawPayloadJson = custom.rawPayloadJson.ifBlank { "{}" },
            ),
        )
    }

}
