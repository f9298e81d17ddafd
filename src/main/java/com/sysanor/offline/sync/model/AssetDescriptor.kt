/*
 * Describes one asset by id, relative path, SHA-256 digest string and size in bytes.
 */
package com.sysanor.offline.sync.model

data class AssetDescriptor(
    val id: String,
    val relativePath: String,
    val sha256: String,
    val byteSize: Long
)
