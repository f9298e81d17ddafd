/*
 * Runs the whole phone sign-in flow through a real MainActivity and its SysanorViewModel, using
 * SysanorServerStandIn started on both HTTP and HTTPS. Every setupPhase the view model publishes
 * is recorded in phases. until polls the UI state while idling the main looper, so each step is a
 * call on the activity or view model followed by a wait for the state it should reach. The first
 * test follows one tamer from first sign-in through care, sync, release, rebind and logout. The
 * second runs three failure cases in order, each ending in ERROR with its own message.
 */
package com.sysanor.offline.pairing

import android.app.AlertDialog
import android.os.Looper
import androidx.arch.core.executor.testing.CountingTaskExecutorRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.sysanor.offline.MainActivity
import com.sysanor.offline.R
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.host.PasskeyProviderStandIn
import com.sysanor.offline.host.SysanorServerStandIn
import com.sysanor.offline.sync.HttpSysanorSyncClient
import com.sysanor.offline.sync.model.LeaseAcquireRequest
import com.sysanor.offline.sync.model.LeaseReleaseRequest
import com.sysanor.offline.ui.MobileSetupPhase
import com.sysanor.offline.ui.SysanorViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A phone signs in from the setup screen with the link the web shows: MainActivity runs the passkey
 * ceremony against the server stand-in, served over HTTPS under the app's public host (the test JVM
 * maps that host to this machine and trusts the stand-in's certificate; see the pom's argLine).
 */
@RunWith(RobolectricTestRunner::class)
class PhonePairingTest {
    /**
     * Counts background tasks run through the architecture task executor, so signIn can wait on
     * isIdle for Room reads that outlast the phase change.
     */
    @get:Rule val tasks = CountingTaskExecutorRule()
    private val link = "https://app.example/auth/phone/approve"
    /**
     * HTTPS is served on the default port because the sign-in link names no port.
     */
    private val server = SysanorServerStandIn().start(0).startHttps(443)
    /**
     * setup takes the activity through create, start and resume before any test code runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Scoped to the activity, so the provider returns the instance already stored for that
     * activity if one exists.
     */
    private val vm = ViewModelProvider(activity, SysanorViewModel.Factory)[SysanorViewModel::class.java]
    private val ui get() = vm.ui.value
    private val phases = mutableListOf<MobileSetupPhase>()

    init {
        PasskeyProviderStandIn.install(activity)
        // Records every phase emitted, including those passed through between polls, so a test can
        // check that a phase was visited.
        activity.lifecycleScope.launch { vm.ui.collect { phases += it.setupPhase } }
    }

    @After fun tearDown() = server.stop()

    private fun text(id: Int, vararg args: Any) = AppContainer.stringResolver.get(id, *args)

    /**
     * Throws with the current setup message and event log when 30 seconds pass, so a hang shows
     * where the flow stopped.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; ${ui.setupMessage}; ${ui.eventLog}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Scans the web's link for tamer-1; a first sign-in creates a passkey and shows the recovery phrase. */
    private fun signIn(firstTime: Boolean) {
        // Opens a pending sign-in for tamer-1 on the server so the scan below has one to complete.
        server.openPhoneSignIn("", "", server.tamer("tamer-1"))
        // Cleared here so phases holds only what this sign-in passes through.
        phases.clear()
        // true means the activity accepted the link as a sign-in link.
        assertTrue(activity.handleAuthenticationQr(link))
        if (firstTime) {
            until("the recovery phrase") { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(shadowOf(dialog).message.toString().startsWith(text(R.string.pair_recovery_warning)))
            // Confirming the recovery phrase dialog lets the flow go on to the download.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The download's last refresh of the sync counts (Room reads on background threads) ends too.
        until("the download") { ui.setupPhase == MobileSetupPhase.READY && !ui.syncing && tasks.isIdle && shadowOf(Looper.getMainLooper()).isIdle }
    }

    @Test fun linkPairsDownloadsSyncsReleasesAndLogsOut() {
        signIn(firstTime = true)
        // A first sign-in must pass through READY_TO_DOWNLOAD on its way to READY.
        assertTrue(MobileSetupPhase.READY_TO_DOWNLOAD in phases)
        val pairing = AppContainer.mobilePairingStore.current()!!
        assertEquals("tamer-1" to "https://app.example", pairing.accountId to pairing.apiBaseUrl)
        assertTrue(pairing.initialDownloadComplete)
        assertEquals("Tamer", ui.tamerDisplayName)
        assertEquals("koromon", ui.partner.speciesSlug)
        assertEquals(4, ui.inventoryTotalCount)

        vm.applyCare(CareAction.CLEAN)
        vm.applyCare(CareAction.PRAISE)
        // Either count is enough, because the two actions may still be pending or may already be
        // acknowledged when this runs.
        until("the journal") { ui.pendingActions >= 2 || ui.ackedActions >= 2 }
        vm.runSync(ui.activeAccountId, "")
        // Sync counts as done only when both actions are acknowledged and nothing is left pending.
        until("the sync") { !ui.syncing && ui.ackedActions >= 2 && ui.pendingActions == 0 }

        vm.releaseToWeb(ui.activeAccountId, "")
        until("the release") { ui.leaseStatus == "RELEASED" }
        // After the release the phase is back at READY_TO_DOWNLOAD. Continuing offline without
        // rebinding returns it to READY at once, since it is asserted without waiting.
        assertEquals(MobileSetupPhase.READY_TO_DOWNLOAD, ui.setupPhase)
        vm.continueOfflineWithoutRebind()
        assertEquals(MobileSetupPhase.READY, ui.setupPhase)

        // Rebinding signs in with the passkey made above: no new phrase, the download is kept.
        vm.openQrRebindScanner()
        assertEquals(text(R.string.vm_waiting_qr_rebind), ui.setupMessage)
        // Reset so the null check below can only see dialogs from the rebind.
        ShadowAlertDialog.reset()
        signIn(firstTime = false)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // phases was cleared inside signIn, so this shows the second sign-in skipped the download
        // step.
        assertFalse(MobileSetupPhase.READY_TO_DOWNLOAD in phases)

        // pairing was read before the rebind. After logout, the server's token for tamer-1 must
        // differ from it.
        val token = pairing.authToken
        vm.logoutThisPhone()
        until("the sign-out") { ui.setupPhase == MobileSetupPhase.NEEDS_QR_SCAN && !ui.syncing }
        assertEquals(text(R.string.vm_signed_out), ui.setupMessage)
        assertNull(AppContainer.mobilePairingStore.current())
        assertTrue(server.tamer("tamer-1").token != token)
    }

    @Test fun failuresEndInErrorWithTheirMessages() {
        // A link for another host is no sign-in link: SysanorRoot hands it to the view model as a pairing code.
        val other = "https://other.example/auth/phone/approve"
        // Another host's link is not handled as a sign-in link, so the test passes it on the way
        // SysanorRoot would.
        assertFalse(activity.handleAuthenticationQr(other))
        vm.handlePairingQrPayload(other)
        assertEquals(MobileSetupPhase.ERROR to text(R.string.vm_qr_stale), ui.setupPhase to ui.setupMessage)

        // No sign-in open on the server: the ceremony fails with the server's message.
        assertTrue(activity.handleAuthenticationQr(link))
        // Nothing in this test has opened a sign-in on the server yet, so the ceremony has nothing
        // to complete.
        until("the failed ceremony") { ui.setupPhase == MobileSetupPhase.ERROR && ui.syncStatus == text(R.string.vm_phone_passkey_failed) }
        assertEquals("This sign-in link is not valid any more.", ui.setupMessage)

        // The web holds the lease: the update check after pairing fails, and a retry after its release downloads.
        val tamer = server.tamer("tamer-1")
        val web = HttpSysanorSyncClient(server.apiBaseUrl())
        // The web side takes the lease first under its own device and key ids, so the phone's
        // update check after pairing is refused.
        val held = runBlocking { web.acquireLease(LeaseAcquireRequest(tamer.accountId, deviceId = "web", keyId = "web-key", authToken = tamer.token)) }
        server.openPhoneSignIn("", "", tamer)
        assertTrue(activity.handleAuthenticationQr(link))
        until("the recovery phrase") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The phone signs in for the first time here, so the recovery phrase dialog appears and
        // has to be confirmed.
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the failed update check") { ui.setupPhase == MobileSetupPhase.ERROR }
        assertTrue(ui.setupMessage, ui.setupMessage.contains("Another device holds the sync lease"))
        // The lease is released with the id returned when it was acquired; retryUpdateCheck can
        // then download.
        runBlocking { web.releaseLease(LeaseReleaseRequest(tamer.accountId, held.leaseId, deviceId = "web", authToken = tamer.token)) }
        vm.retryUpdateCheck()
        until("the download") { ui.setupPhase == MobileSetupPhase.READY && !ui.syncing }
    }
}
