/*
 * Holds one signed snapshot of an account's assets under a lease, with signing and expiry times in
 * epoch milliseconds.
 */
package com.sysanor.offline.sync.model

/**
 * The signature is required but its algorithm and material may be null, previousSnapshotId may be
 * null, removed paths default to an empty list, and both extra sections default to newly
 * constructed objects.
 */
data class SyncManifest(
    val accountId: String,
    val leaseId: String,
    val snapshotId: String,
    val previousSnapshotId: String?,
    val signedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val signatureAlgo: String? = null,
    val signatureMaterial: String? = null,
    val signature: String,
    val assets: List<AssetDescriptor>,
    val removedPaths: List<String> = emptyList(),
    val customizations: ManifestCustomizations = ManifestCustomizations(),
    val contentPack: ManifestContentPack = ManifestContentPack(),
)
