/*
 * Tests the device security pieces one at a time through their public calls: KeystoreHmacSigner
 * with the AndroidKeyStore provider, the stored id from DeviceIdentityStore, and the URL
 * normalising in MobileBaseUrlPolicy.
 */
package com.sysanor.offline.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSecurityTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun keystoreSignerKeepsItsKeyAndDiffersFromFallback() {
        val first = KeystoreHmacSigner()
        val signature = first.sign("seq=1|hash")
        // The signature is 64 lower-case hex characters, which is 32 bytes.
        assertTrue(signature.matches(Regex("[0-9a-f]{64}")))
        // A second signer instance gives the same signature, so the key is kept rather than made
        // again.
        assertEquals(signature, KeystoreHmacSigner().sign("seq=1|hash"))
        assertNotEquals(signature, first.sign("seq=2|hash"))
        assertNotEquals(SoftwareFallbackSigner("device").keyId, first.keyId)
    }

    @Test(expected = Exception::class)
    fun keystoreSignerFailsWithoutKeystore() {
        // With the provider removed, building the signer must throw.
        Security.removeProvider("AndroidKeyStore")
        KeystoreHmacSigner()
    }

    @Test
    fun deviceIdIsMadeOnceAndKept() {
        val id = DeviceIdentityStore(context).deviceId()
        assertTrue(id.isNotBlank())
        // A new store on the same context returns the same id.
        assertEquals(id, DeviceIdentityStore(context).deviceId())
    }

    @Test
    fun baseUrlPolicyCanonicalisesHttpsAndRejectsTheRest() {
        val configured = "https://app.example"
        // Trims spaces, lowercases the host and drops the trailing slash, while keeping the port
        // and path.
        assertEquals("https://api.example.org:8443/v1", MobileBaseUrlPolicy.normalize(" https://API.example.org:8443/v1/ ", configured))
        // Empty input, plain http, user info, a query and a relative path all come back empty.
        listOf("", "http://api.example.org", "https://user@api.example.org", "https://api.example.org/?x=1", "/relative")
            .forEach { assertEquals(it, "", MobileBaseUrlPolicy.normalize(it, configured)) }
        // Only the scheme and host are kept; the path is dropped.
        assertEquals("https://app.example", MobileBaseUrlPolicy.canonicalPublicBaseUrl("https://app.example/web/"))
    }
}
