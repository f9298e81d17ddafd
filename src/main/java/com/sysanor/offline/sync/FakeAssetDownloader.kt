/*
 * Returns the encoded bytes of an empty JSON object for every asset, ignoring the descriptor and
 * token.
 */
package com.sysanor.offline.sync

import com.sysanor.offline.sync.model.AssetDescriptor

class FakeAssetDownloader : AssetDownloader {
    override suspend fun downloadAsset(
        descriptor: AssetDescriptor,
        authToken: String
    ): ByteArray = "{}".encodeToByteArray()
}
