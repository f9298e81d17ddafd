/*
 * Fetches an asset's bytes with an HTTP GET against a fixed base URL, retrying throttled and
 * server-error responses. The relative path is encoded per segment and appended to the trimmed
 * base, and the work runs on the IO dispatcher. Each attempt opens a fresh connection, which the
 * finally block disconnects even when the loop retries. A blank token sends no Authorization
 * header.
 */
package com.sysanor.offline.sync

import com.sysanor.offline.sync.model.AssetDescriptor
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class HttpAssetDownloader(
    baseUrl: String
) : AssetDownloader {

    /**
     * Trailing slashes are removed so that joining with "/" never yields a double slash; for
     * example, "host/" becomes "host".
     */
    private val baseUrl = baseUrl.trimEnd('/')

    override suspend fun downloadAsset(
        descriptor: AssetDescriptor,
        authToken: String
    ): ByteArray = withContext(Dispatchers.IO) {
        val encodedPath = encodeRelativePath(descriptor.relativePath)
        val url = URL("$baseUrl/$encodedPath")

        var attempt = 0
        while (attempt < MAX_ATTEMPTS) {
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // With redirects off, a 3xx code reaches the non-2xx branch and fails without a
                // retry.
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = 20_000
                readTimeout = 60_000
                if (authToken.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $authToken")
                }
            }

            try {
                val code = connection.responseCode
                if (code !in 200..299) {
                    val retryable = code == 429 || code in 500..599
                    // Attempt indices run from 0 to 3, so on index 3 the failure is thrown instead
                    // of being waited out.
                    if (!retryable || attempt == MAX_ATTEMPTS - 1) {
                        throw IllegalStateException("Asset download failed: $code for $encodedPath")
                    }
                    // Honour a numeric Retry-After (clamped to 1..15 s), otherwise back off linearly.
                    val retryAfterSeconds = connection.getHeaderField("Retry-After")
                        ?.trim()
                        ?.toLongOrNull()
                        ?.coerceIn(1, 15)
                        ?: (attempt + 1L)
                    // Without a usable header, the wait grows by one second per attempt: 1, 2,
                    // then 3 s before the fourth try.
                    delay(retryAfterSeconds * 1_000)
                    attempt++
                    continue
                }

                // Only a 2xx body is read, and it is read fully into memory.
                return@withContext connection.inputStream.use { input ->
                    input.readBytes()
                }
            } finally {
                connection.disconnect()
            }
        }

        throw IllegalStateException("Asset download failed after retries for $encodedPath")
    }

    // Drops empty segments and URL-encodes each remaining one, using %20 for spaces.
    private fun encodeRelativePath(rawPath: String): String =
        rawPath
            .trimStart('/')
            .split('/')
            .filter { it.isNotBlank() }
            .joinToString(separator = "/") { segment ->
                URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
            }

    private companion object {
        const val MAX_ATTEMPTS = 4
    }
}
