/*
 * Turns a scanned or pasted pairing payload into MobilePairingCredentials. extractJsonCandidate
 * accepts bare JSON, a URI whose payload, pairing or data query parameter carries it, or a base64
 * text (standard or URL-safe) that decodes to JSON. parse then checks the type tag and required
 * fields. Errors surface as IllegalArgumentException, or as whatever JSONObject throws on text
 * that is not JSON.
 */
package com.sysanor.offline.ui

import com.sysanor.offline.security.MobileBaseUrlPolicy
import com.sysanor.offline.security.MobilePairingCredentials
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONObject

object PairingPayloadParser {
    private const val EXPECTED_TYPE_V3 = "sysanor_mobile_pairing_v3"

    fun parse(rawPayload: String): MobilePairingCredentials {
        val jsonText = extractJsonCandidate(rawPayload)
        val root = JSONObject(jsonText)
        val type = root.optString("type", "")
        // A missing type reads as "" and is rejected like any other mismatch.
        if (type != EXPECTED_TYPE_V3) {
            throw IllegalArgumentException("Unsupported pairing payload type")
        }

        val accountId = root.optString("account_id", "").trim()
        val authToken = root.optString("auth_token", "").trim()
        val apiBaseUrl = normalizeBaseUrl(
            root.optString("api_base_url", ""),
            configuredBaseUrl = "https://pairing-api.example"
        )
        val assetBaseUrl = normalizeBaseUrl(
            root.optString("asset_base_url", ""),
            configuredBaseUrl = "https://pairing-api.example"
        )

        if (accountId.isBlank()) {
            throw IllegalArgumentException("Pairing payload missing account_id")
        }
        if (authToken.isBlank()) {
            throw IllegalArgumentException("Pairing payload missing auth_token")
        }
        // Checked after normalization, so this tests the value MobileBaseUrlPolicy returned, not
        // the raw field.
        if (apiBaseUrl.isBlank()) {
            throw IllegalArgumentException("Pairing payload missing api_base_url")
        }

        return MobilePairingCredentials(
            accountId = accountId,
            authToken = authToken,
            apiBaseUrl = apiBaseUrl,
            assetBaseUrl = assetBaseUrl.ifBlank { apiBaseUrl },
            issuedAtIso = root.optNullableString("issued_at"),
            expiresAtIso = root.optNullableString("expires_at"),
            initialDownloadComplete = false,
        )
    }

    private fun extractJsonCandidate(rawPayload: String): String {
        val trimmed = rawPayload.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException("Empty pairing payload")
        }
        // Text starting with "{" is passed on unvalidated; JSONObject parses it later.
        if (trimmed.startsWith("{")) {
            return trimmed
        }

        // URI parse failures are swallowed; text with no query simply falls through to base64
        // decoding.
        val uri = runCatching { URI(trimmed) }.getOrNull()
        if (uri != null) {
            // Keys are tried in this order and the first non-blank one wins, so
            // "?payload=&data=abc" uses data.
            val queryPayload = listOf("payload", "pairing", "data")
                .asSequence()
                .mapNotNull { key -> queryParameter(uri, key)?.trim() }
                .firstOrNull { it.isNotBlank() }
            if (!queryPayload.isNullOrBlank()) {
                return decodeMaybeBase64(queryPayload)
            }
        }

        return decodeMaybeBase64(trimmed)
    }

    private fun decodeMaybeBase64(value: String): String {
        val candidate = value.trim()
        if (candidate.startsWith("{")) {
            return candidate
        }

        // Maps the URL-safe alphabet to the standard one and pads to a multiple of four; a length
        // of 10 gets (4 - 2) % 4 = 2 "=" signs, and a length of 12 gets none.
        val normalized = candidate
            .replace('-', '+')
            .replace('_', '/')
            .let { raw ->
                val paddingNeeded = (4 - raw.length % 4) % 4
                raw + "=".repeat(paddingNeeded)
            }

        return runCatching {
            val decoded = Base64.getDecoder().decode(normalized)
            String(decoded, Charsets.UTF_8).trim()
        }.getOrElse { candidate }.let { decoded ->
            if (decoded.startsWith("{")) decoded else candidate
        }
    }

    private fun normalizeBaseUrl(value: String, configuredBaseUrl: String): String {
        return MobileBaseUrlPolicy.normalize(value, configuredBaseUrl)
    }

    private fun queryParameter(uri: URI, key: String): String? {
        // rawQuery keeps percent-escapes, so splitting on & and = happens before decoding. The
        // first matching key wins, and a key without "=" yields "".
        val query = uri.rawQuery ?: return null
        query.split('&').forEach { part ->
            val split = part.split('=', limit = 2)
            val currentKey = decodeQueryComponent(split[0])
            if (currentKey == key) {
                return decodeQueryComponent(split.getOrElse(1) { "" })
            }
        }
        return null
    }

    private fun decodeQueryComponent(value: String): String {
        return runCatching {
            URLDecoder.decode(value, Charsets.UTF_8.name())
        }.getOrDefault(value)
    }

    /**
     * A missing key, JSON null, a blank value or the literal text "null" all become null.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) {
            return null
        }

        return optString(key, "")
            .trim()
            .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }
}
