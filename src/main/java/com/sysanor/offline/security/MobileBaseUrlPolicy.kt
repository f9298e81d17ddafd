/*
 * Checks and canonicalizes server base URLs so callers can compare them and append paths. Every
 * rejection returns an empty string instead of throwing.
 */
package com.sysanor.offline.security

import java.net.URI

/**
 * Server addresses from pairing payloads, links and storage. A blank result means rejected.
 */
object MobileBaseUrlPolicy {
    /**
     * Returns the URL without trailing slash, so paths can be appended. It must be absolute, use the
     * configured base's scheme (https) and carry no user info, query or fragment.
     */
    fun normalize(value: String, configuredBaseUrl: String): String {
        // Any URI syntax error becomes a rejection; relative references get past this line but
        // fail the scheme check.
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return ""
        val scheme = uri.scheme?.lowercase() ?: return ""
        // If the configured base cannot be parsed or has no scheme, https is required.
        val requiredScheme = runCatching { URI(configuredBaseUrl.trim()).scheme }.getOrNull()?.lowercase() ?: "https"
        if (scheme != requiredScheme || uri.host.isNullOrBlank()) return ""
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return ""
        // A port of -1 means none was given, so the default port stays implied.
        val port = if (uri.port == -1) "" else ":${uri.port}"
        // The host is lowercased but the path keeps its case; a path of /v1/ becomes /v1, and an
        // empty or root path leaves only scheme, host and port.
        return "$scheme://${uri.host.lowercase()}$port${uri.rawPath.orEmpty().trimEnd('/')}"
    }

    /** The origin (scheme, host, port) of the configured public web app. */
    fun canonicalPublicBaseUrl(configuredBaseUrl: String): String {
        // The configured URL is checked against its own scheme, so only its structure matters; a
        // rejected value gives blank.
        val normalized = normalize(configuredBaseUrl, configuredBaseUrl).ifBlank { return "" }
        val uri = URI(normalized)
        // rawAuthority keeps the port and drops the path.
        return "${uri.scheme}://${uri.rawAuthority}"
    }
}
