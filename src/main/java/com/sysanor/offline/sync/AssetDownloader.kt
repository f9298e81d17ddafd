/*
 * Contract for fetching an asset's bytes from its descriptor, using an auth token.
 */
package com.sysanor.offline.sync

import com.sysanor.offline.sync.model.AssetDescriptor

interface AssetDownloader {
    suspend fun downloadAsset(descriptor: AssetDescriptor, authToken: String): ByteArray
}
