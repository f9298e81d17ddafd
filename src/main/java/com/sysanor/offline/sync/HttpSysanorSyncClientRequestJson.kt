/*
 * Sends one JSON HTTP request to a path under the client's baseUrl and returns the parsed response
 * object. Each stage (building the URL, opening the connection, writing the body, reading the
 * status, reading the body, parsing JSON) turns its failure into an IllegalStateException tagged
 * with the stage. When the cause's message is blank, the exception's class name is used. Error
 * responses are parsed before the status check, so the server's own error fields can shape the
 * thrown message. Once the connection is open, finally disconnects it on every path.
 */
package com.sysanor.offline.sync

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

internal suspend fun executeRequest(
    path: String,
    client: HttpSysanorSyncClient,
    method: String,
    authToken: String,
    body: JSONObject?
): JSONObject = coroutineScope{
    // Leading slashes are stripped, so "/sync" and "sync" both become baseUrl/sync with a single
    // separator.
    val normalizedPath = path.trimStart('/')
    val endpoint = "${client.baseUrl}/$normalizedPath"

    val url = runCatching { URL(endpoint) }.getOrElse { throwable ->
        throw IllegalStateException(
            "invalid_url($endpoint): ${throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName}",
            throwable
        )
    }

    val connection = runCatching { url.openConnection() as HttpURLConnection }.getOrElse { throwable ->
        throw IllegalStateException(
            "open_connection_failed($endpoint): ${throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName}",
            throwable
        )
    }

    try {
        // Redirects are not followed, so a 3xx status falls into the non-2xx branch and is thrown.
        connection.instanceFollowRedirects = false
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())

        // A blank token sends no Authorization header at all.
        if (authToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $authToken")
        }

        // Only a non-null body enables output and sets Content-Type; the body is written as UTF-8
        // bytes.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            runCatching {
                connection.outputStream.use { output ->
                    output.write(body.toString().encodeToByteArray())
                }
            }.onFailure { throwable ->
                throw IllegalStateException(
                    "request_write_failed($method $normalizedPath): ${throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName}",
                    throwable
                )
            }
        }

        val code = runCatching { connection.responseCode }.getOrElse { throwable ->
            throw IllegalStateException(
                "response_code_failed($method $normalizedPath): ${throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName}",
                throwable
            )
        }

        val responseText = runCatching {
            // Error bodies come from errorStream, which may be null; a null stream yields empty
            // text.
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }.getOrElse { throwable ->
            throw IllegalStateException(
                "response_read_failed($method $normalizedPath): ${throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName}",
                throwable
            )
        }

        val payload = runCatching {
            // An empty or whitespace-only body parses as an empty object, so a 204 returns {}.
            if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        }.getOrElse { throwable ->
            val contentType = connection.getHeaderField("Content-Type").orEmpty()
            // Whitespace is collapsed and the text is cut to 180 characters, so the message stays
            // a short single line.
            val snippet = responseText
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(180)
            throw IllegalStateException(
                "invalid_json_response(http_$code $method $normalizedPath, content_type=$contentType): ${throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName}; body=$snippet",
                throwable
            )
        }

        if (code !in 200..299) {
            // A 404 with body {} on GET sync throws "http_404(GET sync): {}", because the missing
            // message falls back to the raw text.
            val error = payload.optString("error", "http_$code")
            val message = payload.optString("message", responseText.take(200))
            throw IllegalStateException("$error($method $normalizedPath): $message")
        }

        payload
    } finally {
        connection.disconnect()
    }
}
