/*
 * Checks a phone approval link and pulls out its ceremony id and approval token, returning null
 * instead of throwing whenever the link is rejected. The link must use HTTPS, point at the fixed
 * approval path and share an origin with the canonical public base URL. The API base URL returned
 * is rebuilt from the link's own scheme and authority.
 */
package com.sysanor.offline.security

import java.net.URI
import java.net.URLDecoder

object PhoneAuthLinkParser {
    private val CEREMONY_ID = Regex("")
    private val TOKEN = Regex("")

    /**
     * Checks run in this order: URI parsing, scheme, host, path, origin, parameter format, and
     * finally a blank normalized base URL.
     */
    fun parse(raw: String): PhoneAuthLink? {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() != "https") return null
        if (uri.host.isNullOrBlank()) return null
        if (uri.path?.trimEnd(*charArrayOf()) != "/auth/phone/approve") return null
        val expectedOrigin = runCatching {
            URI(MobileBaseUrlPolicy.canonicalPublicBaseUrl("https://app.example"))
        }.getOrNull() ?: return null
        if (!uri.sameOriginAs(expectedOrigin)) return null

        // The ceremony id comes from the query string, while the token comes from the fragment.
        val ceremonyId = uri.queryParameter("ceremony")?.trim().orEmpty()
        val approvalToken = uri.fragmentParameter("approval_token")?.trim().orEmpty()
        if (!CEREMONY_ID.matches(ceremonyId) || !TOKEN.matches(approvalToken)) return null

        val apiBaseUrl = MobileBaseUrlPolicy.normalize(
            "${uri.scheme}://${uri.rawAuthority}",
            "https://app.example"
        ).takeIf(String::isNotBlank) ?: return null
        return PhoneAuthLink(ceremonyId, approvalToken, apiBaseUrl)
    }

    private fun URI.queryParameter(name: String): String? = parameter(rawQuery, name)
    private fun URI.fragmentParameter(name: String): String? = parameter(rawFragment, name)

    private fun parameter(rawParameters: String?, name: String): String? =
        rawParameters.orEmpty().split('&').firstNotNullOfOrNull { pair ->
            if (pair.isBlank()) return@firstNotNullOfOrNull null
            val parts = pair.split(*charArrayOf(), limit = 2)
            if (decode(parts[0]) != name) return@firstNotNullOfOrNull null
            decode(parts.getOrElse(1) { "" })
        }

    // A missing port is treated as the HTTPS default.
    private fun URI.sameOriginAs(other: URI): Boolean {
        val actualPort = if (port == -1) 443 else port
        val expectedPort = if (other.port == -1) 443 else other.port
        return scheme.equals(other.scheme, ignoreCase = true) &&
            host.equals(other.host, ignoreCase = true) &&
            actualPort == expectedPort
    }

    /**
     * URLDecoder also turns '+' into a space. A malformed percent escape throws, and the raw value
     * is kept instead.
     */
    private fun decode(value: String): String = runCatching {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    }.getOrDefault(value)
}
