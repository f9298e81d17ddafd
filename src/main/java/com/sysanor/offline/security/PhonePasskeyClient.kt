/*
 * Talks to a phone passkey ceremony API with JSON POST requests. options fetches the public-key
 * request for a ceremony. complete sends the credential back and turns the reply into pairing
 * credentials plus an optional recovery phrase. logout is sent with a bearer token. Each call goes
 * through post, which runs on Dispatchers.IO and throws on any non-2xx status.
 */
package com.sysanor.offline.security

import com.sysanor.offline.ui.PairingPayloadParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class PhonePasskeyClient {
    suspend fun options(link: PhoneAuthLink): PhonePasskeyChallenge = withContext(Dispatchers.IO) {
        val response = post(
            "${link.apiBaseUrl}/api/passwordless/phone/ceremonies/${link.ceremonyId}/options",
            JSONObject().put("approval_token", link.approvalToken)
        )
        // A missing operation or publicKey field throws JSONException, and publicKey is passed on
        // as a serialized string.
        PhonePasskeyChallenge(
            operation = response.getString("operation"),
            requestJson = response.getJSONObject("publicKey").toString()
        )
    }

    suspend fun complete(link: PhoneAuthLink, credentialResponseJson: String): PhonePasskeyCompletion = withContext(Dispatchers.IO) {
        val response = post(
            "${link.apiBaseUrl}/api/passwordless/phone/ceremonies/${link.ceremonyId}/complete",
            JSONObject()
                .put("approval_token", link.approvalToken)
                .put("credential", JSONObject(credentialResponseJson))
        )

        // A blank phrase or the literal text null yields no phrase, and surrounding spaces are
        // trimmed, so " abc " becomes abc.
        PhonePasskeyCompletion(
            credentials = PairingPayloadParser.parse(response.toString()),
            recoveryPhrase = response.optString("recovery_phrase", "")
                .trim()
                .takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
        )
    }

    suspend fun logout(credentials: MobilePairingCredentials): JSONObject = withContext(Dispatchers.IO) {
        post(
            "${credentials.apiBaseUrl.trimEnd('/')}/api/passwordless/phone/logout",
            JSONObject(),
            bearerToken = credentials.authToken
        )
    }

    private fun post(url: String, payload: JSONObject, bearerToken: String? = null): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        // With redirects off, a 3xx reply falls into the error branch below.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.connectTimeout = 20000
        connection.readTimeout = 30000
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
        connection.setRequestProperty("Content-Type", "application/json")
        bearerToken?.takeIf { it.isNotBlank() }?.let {
            connection.setRequestProperty("Authorization", "Bearer $it")
        }

        val status: Int
        val raw: String
        try {
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            status = connection.responseCode
            // errorStream can be null, which leaves raw empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            connection.disconnect()
        }
        // An empty or non-JSON body becomes an empty object, so a 2xx reply can return {}.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()

        if (status !in 200..299) {
            val errors = json.optJSONObject("errors")
            val firstKey = errors?.keys()?.asSequence()?.firstOrNull()
            // For example, errors {"phone":["Invalid"]} gives Invalid. Otherwise message is used,
            // or else "Secure approval failed (500)", and error throws IllegalStateException.
            val firstError = if (errors != null && firstKey != null) {
                errors.optJSONArray(firstKey)?.optString(0)
            } else null
            val message = firstError?.takeIf { it.isNotBlank() }
                ?: json.optString("message").ifBlank { "Secure approval failed ($status)" }
            error(message)
        }

        return json
    }
}
