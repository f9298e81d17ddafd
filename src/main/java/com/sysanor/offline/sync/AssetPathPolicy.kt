/*
 * Resolves a relative asset path under a storage directory, rejecting blank, absolute, null-byte
 * and empty or dot segments, then checking that the canonical result stays inside the canonical
 * base.
 */
package com.sysanor.offline.sync

import java.io.File

internal object AssetPathPolicy {
    fun resolve(baseDirectory: File, relativePath: String): File {
        // Backslashes become slashes so that Windows-style separators pass the same segment
        // checks.
        val normalized = relativePath.trim().replace('\\', '/')
        require(normalized.isNotBlank()) { "Asset path is blank" }
        require(!normalized.startsWith('/')) { "Asset path must be relative" }
        require('\u0000' !in normalized) { "Asset path contains a null byte" }

        val segments = normalized.split('/')
        require(segments.all { it.isNotBlank() && it != "." && it != ".." }) {
            "Asset path contains an unsafe segment"
        }

        val canonicalBase = baseDirectory.canonicalFile
        val candidate = File(canonicalBase, normalized).canonicalFile
        // The trailing separator stops a sibling such as base2 from passing a prefix test against
        // base.
        val basePrefix = canonicalBase.path.trimEnd(File.separatorChar) + File.separator
        require(candidate.path.startsWith(basePrefix)) {
            "Asset path escapes its storage directory"
        }
        return candidate
    }
}
