/*
 * Saves MobilePairingCredentials through one MobilePairingStore and reads them back through a new
 * one, so the check covers what was written to SharedPreferences. It also checks that the token
 * text does not appear in any stored value, and that a plain http API URL reads back as no
 * pairing.
 */
package com.sysanor.offline.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobilePairingStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pairingIsStoredEncryptedReadBackAndCleared() {
        MobilePairingStore(context).save(
            MobilePairingCredentials(
                accountId = " acct-7 ",
                authToken = "token-secret",
                apiBaseUrl = "https://API.example.org/",
                assetBaseUrl = "",
                issuedAtIso = "2026-01-01T00:00:00Z",
                initialDownloadComplete = true,
            ),
        )

        // A new instance shows the values come from storage rather than memory.
        val store = MobilePairingStore(context)
        assertEquals(
            MobilePairingCredentials(
                "acct-7", "token-secret", "https://api.example.org", "https://api.example.org",
                "2026-01-01T00:00:00Z", null, true,
            ),
            store.current(),
        )
        val raw = context.getSharedPreferences("sysanor_mobile_pairing", Context.MODE_PRIVATE).all
        // Reads the raw preference values and requires that none contains the token text.
        assertFalse(raw.values.any { it.toString().contains("token-secret") })

        store.clear()
        assertNull(store.current())
    }

    @Test
    fun pairingWithRejectedApiUrlReadsAsUnpaired() {
        val store = MobilePairingStore(context)
        store.save(MobilePairingCredentials("acct-7", "token", "http://plain.example.org", ""))
        // current returns null for a plain http API URL, just as if the phone were not paired.
        assertNull(store.current())
    }
}
