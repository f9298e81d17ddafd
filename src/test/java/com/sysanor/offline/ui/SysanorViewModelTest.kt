/*
 * Drives SysanorViewModel built by its Factory over the app-wide AppContainer, the way the UI gets
 * it. The view model works on background coroutines and reports through ui, so each test acts and
 * then polls with until. until idles Robolectric's main looper between short sleeps and fails
 * after 20 seconds, printing the event log. paired() is the shared start: accepting credentials
 * runs the update check and first download, then waits for READY with four inventory items and a
 * map. Tests then read or write the database directly (partner, adventure progress, action
 * journal) and wait for the state or the UI to reflect the change.
 */
package com.sysanor.offline.ui

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.sysanor.offline.R
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.link.LanBattleLink
import com.sysanor.offline.security.MobilePairingCredentials
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The view model as SysanorRoot gets it (its Factory, after SysanorApp built AppContainer), paired
 * with blank server URLs, which give the FakeSysanorSyncClient.
 */
@RunWith(RobolectricTestRunner::class)
class SysanorViewModelTest {
    private val account = "tamer-1"
    private lateinit var vm: SysanorViewModel
    /**
     * A getter, so each read takes the latest value of the StateFlow rather than a snapshot.
     */
    private val ui get() = vm.ui.value
    private val progressDao get() = AppContainer.database.adventureProgressDao()

    /**
     * Uses the same resolver as the view model, so formatted event-log lines compare equal,
     * arguments included.
     */
    private fun text(id: Int, vararg args: Any) = AppContainer.stringResolver.get(id, *args)

    /**
     * model lets the LAN test wait on a second view model and print that model's log on timeout.
     */
    private fun until(what: String, model: () -> SysanorViewModel = { vm }, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // check throws IllegalStateException with the event log once the deadline passes.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; log: ${model().ui.value.eventLog}" }
            // Runs whatever background work has posted to the main looper; the sleep after it
            // gives database and network threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * A fixed 40 rounds of at least 5 ms each, for assertions that something did not happen, where
     * no condition can end the wait.
     */
    private fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }

    /**
     * Reads the partner stored in the database rather than the one in ui; the !! assumes paired()
     * has already created a partner.
     */
    private fun partner(): PartnerState = runBlocking { AppContainer.database.partnerDao().current()!!.toDomain() }

    /**
     * shown must recognise the saved change, so the caller knows the view model has seen it before
     * acting on it.
     */
    private fun savePartner(state: PartnerState, shown: (PartnerState) -> Boolean) {
        runBlocking { AppContainer.partnerRepository.save(state) }
        until("the saved partner") { shown(ui.partner) }
    }

    /**
     * The !! assumes paired() has already created an adventure-progress row for the account.
     */
    private fun progress() = runBlocking { progressDao.byAccount(account)!! }

    /** Pairing accepted on the setup screen: the update check finds the first download due and runs it. */
    private fun paired(): SysanorViewModel {
        // Assigned to vm before anything else, because until and ui read vm.
        vm = SysanorViewModel.Factory.create(SysanorViewModel::class.java)
        vm.acceptSecurePhonePairing(MobilePairingCredentials(account, "token", "", ""))
        until("setup READY after the download") {
            // All three must hold, because READY alone can be reached before the inventory and the
            // adventure map are loaded.
            ui.setupPhase == MobileSetupPhase.READY && ui.inventoryTotalCount == 4 && ui.adventure.mapTiles.isNotEmpty()
        }
        return vm
    }

    @Test fun pairingAcceptedChecksForUpdatesAndDownloads() {
        paired()
        assertEquals(account, ui.activeAccountId)
        assertEquals("ACTIVE", ui.leaseStatus)
        assertNotNull(ui.setupSnapshotId)
        assertEquals("Offline Tamer", ui.tamerDisplayName)
        until("the challenge inbox") { ui.incomingChallenges.isNotEmpty() }
        assertEquals(1L, ui.incomingChallenges.single().id)
    }

    @Test fun feedQueuesAConsumptionThatOnlyItsNonceAcknowledges() {
        paired()
        vm.applyCare(CareAction.FEED)
        until("the meal") { ui.pendingConsumption != null }
        val meal = ui.pendingConsumption!!
        assertEquals("standard-meal", meal.itemSlug)
        // A wrong nonce must leave the meal pending; both assertions run without waiting, so
        // acknowledgement is expected to update ui at once.
        vm.acknowledgeConsumption(meal.nonce + 1)
        assertEquals(meal, ui.pendingConsumption)
        vm.acknowledgeConsumption(meal.nonce)
        assertNull(ui.pendingConsumption)
    }

    @Test fun encounterRunsAndAnAsleepPartnerGetsTheWakeMessage() {
        paired()
        vm.runEncounterNow()
        until("the encounter") { ui.lastEncounter != null }
        // The partner is put to sleep only after the encounter, so the scan is refused for the
        // sleep and not for an encounter still running.
        savePartner(partner().copy(isAsleep = true)) { it.isAsleep }
        vm.handleBattleScan("scanned-seed")
        // The expected line is the scan-failed message with the wake-partner error formatted into
        // it.
        until("the scan failure") { ui.eventLog.last() == text(R.string.vm_encounter_scan_failed, text(R.string.vm_error_wake_partner)) }
    }

    @Test fun digivolutionCheckEvolvesAReadyPartner() {
        paired()
        // A route without criteria: the criteria matcher is the resolver's own job.
        val koromon = runBlocking { AppContainer.database.digimonSpecDao().bySlug("koromon")!! }
        // Gives koromon one route to agumon with no criteria fields, so only the age set below can
        // decide the check.
        runBlocking { AppContainer.database.digimonSpecDao().upsertAll(listOf(koromon.copy(evolutionTargetsJson = """[{"to_slug":"agumon","to_stage":"Rookie"}]"""))) }
        // 8 * 60 = 480 minutes of age.
        savePartner(partner().copy(ageMinutes = 8 * 60L)) { it.ageMinutes == 8 * 60L }
        vm.checkDigivolution()
        until("agumon") { partner().speciesSlug == "agumon" }
        settle()
        // After the settle, no "ready routes" line must appear, so the check evolved the partner
        // instead of only listing its routes.
        assertFalse(ui.eventLog.contains(text(R.string.vm_clock_ready_routes)))
    }

    @Test fun lifecycleCeremonyIsAcknowledged() {
        paired()
        val at = System.currentTimeMillis()
        // Records a digivolution at time at; acknowledging the ceremony must copy that exact time
        // into lastLifecycleAcknowledgedAtEpochMs.
        savePartner(partner().copy(lastLifecycleEvent = "digivolution", lastLifecycleFromSpeciesSlug = "koromon", lastLifecycleAtEpochMs = at)) { it.lastLifecycleAtEpochMs == at }
        until("the ceremony") { ui.pendingLifecycleCeremony != null }
        vm.acknowledgeLifecycleCeremony()
        until("the ceremony to close") { ui.pendingLifecycleCeremony == null }
        assertEquals(at, partner().lastLifecycleAcknowledgedAtEpochMs)
    }

    @Test fun usingFoodTakesOneUnitAndQueuesItsConsumption() {
        paired()
        vm.useInventoryItem("meat")
        until("the meat consumption") { ui.pendingConsumption?.itemSlug == "meat" }
        // One unit is used, leaving 2; the queued consumption and the count are waited for
        // separately because they arrive independently.
        until("the inventory") { ui.inventoryItems.single { it.slug == "meat" }.quantity == 2 }
    }

    @Test fun adventureTogglesTravelsAndResolvesChoices() {
        paired()
        // Toggled twice, so both directions are checked and the mode ends enabled for the travel
        // below.
        vm.toggleAdventureMode()
        until("paused") { !ui.adventure.enabled }
        vm.toggleAdventureMode()
        until("enabled") { ui.adventure.enabled }

        val here = ui.adventure.mapTiles.single { it.key == ui.adventure.currentNodeKey }
        // Picks the road tile with the smallest Manhattan distance from the current one, excluding
        // the current tile itself.
        val target = ui.adventure.mapTiles.filter { it.road && it.key != here.key }
            .minBy { abs(it.x - here.x) + abs(it.y - here.y) }
        vm.travelAdventureNode(target.key)
        // The move is detected by movement energy falling below 3.
        until("the move") { progress().movementEnergy < 3 }

        // A camp decision with its choices stored: resolving it clears them.
        val before = progress().copy(pendingSeed = "", pendingNodeKey = "3:4", pendingNodeType = "camp",
            pendingChoicesJson = """[{"id":"rest","label":"Rest","description":""}]""", supplies = 4)
        runBlocking { progressDao.upsert(before) }
        vm.resolveAdventureChoice("rest")
        until("the rest") { progress().pendingNodeType.isEmpty() }
        assertEquals("[]", progress().pendingChoicesJson)
        assertEquals(3, progress().supplies)
        until("the choices to leave the screen") { ui.adventure.pendingChoices.isEmpty() && ui.adventure.supplies == 3 }

        // Extracting after the last floor's boss starts a new run with nothing of the old one resolved.
        val last = progress().copy(pendingNodeKey = "9:4", pendingNodeType = "portal", floor = 6, maxFloor = 6)
        // Rebuilds floor 6 from the same run seed and route code to find the boss road; its key is
        // stored as "6:" plus the key in resolvedNodesJson. If floor 6 has no boss road, the list
        // stays empty.
        val boss = RoguelikeAdventureEngine().generate(last.runSeed, last.routeCode, 6, 6).roads.firstOrNull { it.eventType == "boss" }?.key
        runBlocking { progressDao.upsert(last.copy(resolvedNodesJson = JSONArray(listOfNotNull(boss?.let { "6:$it" })).toString())) }
        vm.resolveAdventureChoice("extract")
        // Extracting starts a new run at floor 1, and the resolved-node list must start over as
        // "[]".
        until("the new run") { progress().floor == 1 }
        assertEquals("[]", progress().resolvedNodesJson)
    }

    @Test fun descendingPutsThePartyOnTheNewFloorsStartTile() {
        paired()
        // The party stands on the pending portal at 9:4 with no encounter seed, so "descend" has a
        // portal to use.
        runBlocking { progressDao.upsert(progress().copy(pendingSeed = "", pendingNodeKey = "9:4", pendingNodeType = "portal", nodeX = 9, nodeY = 4)) }
        vm.resolveAdventureChoice("descend")
        until("floor 2") { progress().floor == 2 }
        // Regenerating floor 2 from the same seed, route and maxFloor gives the start key the
        // stored nodeX and nodeY must match.
        val start = RoguelikeAdventureEngine().generate(progress().runSeed, progress().routeCode, 2, progress().maxFloor).startKey
        assertEquals(start, RoguelikeAdventureEngine.key(progress().nodeX, progress().nodeY))
        until("the party on the start tile") { ui.adventure.currentNodeKey == start }
    }

    @Test fun adventureEncounterClearsItsSeedAndABossWinGrantsTheRelic() {
        paired()
        runBlocking {
            // A pending boss node with an encounter seed, so running the pending encounter fights
            // that boss.
            progressDao.upsert(progress().copy(pendingSeed = "WILD:test:1", pendingNodeKey = "5:4", pendingNodeType = "boss"))
        }
        vm.runPendingAdventureEncounter()
        until("the encounter result") { progress().encounterCount == 1 }
        assertEquals("", progress().pendingSeed)
        // The fight's result is not fixed, so the relic is only checked when the partner won.
        if (ui.lastEncounter!!.victory) assertTrue(progress().relicsJson.contains("layer_1_boss_core"))
    }

    @Test fun foregroundClockJournalsTwoDaysAsOneDayEntries() {
        paired()
        // Aligns the account's clock with a time two days and 30 seconds before now; the test
        // expects 2 × 1,440 minutes to be journalled.
        AppContainer.vpetClockStore.alignToServer(account, System.currentTimeMillis() - 2 * 86_400_000L - 30_000L)
        val lease = runBlocking { AppContainer.database.deviceLeaseDao().activeLease()!!.leaseId }
        fun ticks() = runBlocking { AppContainer.database.actionJournalDao().pendingByLease(lease, 100) }
            .filter { it.actionType == "tick.foreground" }.map { Regex("(?:^|&)minutes=(\\d+)").find(it.canonicalPayload)!!.groupValues[1].toLong() }
        // Advances looper time by 15 seconds so the view model's foreground clock tick runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        until("the clock tick") { ticks().sum() == 2 * 1_440L }
        // The two days must arrive as two 1,440-minute entries, in that order, not as one
        // 2,880-minute entry.
        assertEquals(listOf(1_440L, 1_440L), ticks())
    }

    @Test fun localLinkCodeIsGeneratedAndFought() {
        paired()
        vm.generateLocalLinkCode()
        // Read without waiting, so generating the code must update ui at once.
        val code = ui.localLinkCode
        assertTrue(code.isNotBlank())
        val battles = partner().let { it.battlesWon + it.battlesLost }
        vm.runLocalLinkBattle(code)
        // One local battle must add exactly one win or loss to the stored partner.
        until("the local battle") { partner().let { it.battlesWon + it.battlesLost } == battles + 1 }
        until("its status") { ui.localLinkStatus != text(R.string.vm_local_link_ready) }
    }

    @Test(timeout = 60_000)
    fun lanHostAndJoinOnLoopback() {
        paired()
        // A second view model, built directly with a LanBattleLink on the loopback address, hosts
        // while vm joins as guest.
        val host = SysanorViewModel(lanBattleLink = LanBattleLink(InetAddress.getLoopbackAddress().hostAddress))
        host.startLanBattleHost()
        until("the invite", { host }) { host.ui.value.lanLinkCode.isNotBlank() }
        assertEquals(text(R.string.vm_lan_host_ready), host.ui.value.lanLinkStatus)
        val battles = partner().let { it.battlesWon + it.battlesLost }
        vm.joinLanBattle(host.ui.value.lanLinkCode)
        until("both sides", { host }) {
            // Each status is compared with its message formatted with an empty argument, so
            // whatever result text follows still matches.
            host.ui.value.lanLinkStatus.startsWith(text(R.string.vm_lan_host_complete, "")) &&
                ui.lanLinkStatus.startsWith(text(R.string.vm_lan_join_complete, ""))
        }
        assertTrue(partner().let { it.battlesWon + it.battlesLost } > battles)
        // After the battle, the host no longer shows its invite code.
        assertEquals("", host.ui.value.lanLinkCode)
    }

    @Test fun syncThenReleaseToWeb() {
        paired()
        // Empty URLs, as in the pairing above.
        vm.runSync("", "")
        until("the sync") { !ui.syncing && ui.eventLog.contains(text(R.string.vm_sync_complete, ui.setupSnapshotId!!)) }
        assertEquals("ACTIVE", ui.leaseStatus)
        vm.releaseToWeb("", "")
        until("the release") { ui.leaseStatus == "RELEASED" }
        // Releasing to the web sends setup back to READY_TO_DOWNLOAD, and syncing must be
        // finished.
        assertEquals(MobileSetupPhase.READY_TO_DOWNLOAD, ui.setupPhase)
        assertFalse(ui.syncing)
    }

    @Test fun logoutSignsOutAndForgetsThePairing() {
        // A local HttpServer on a free port that answers only the logout path, with 200 and an
        // empty JSON object.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/passwordless/phone/logout") { exchange ->
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            vm = SysanorViewModel.Factory.create(SysanorViewModel::class.java)
            // Lets the start-up work finish before credentials are set in memory.
            settle()
            // Held in memory as after a pairing (the store keeps https servers only).
            vm.pairedCredentials = MobilePairingCredentials(account, "token", url, url, initialDownloadComplete = true)
            vm.logoutThisPhone()
            // The signed-out status alone ends the wait; the checks after it require setup to ask
            // for a new scan and no account or credentials to remain.
            until("the sign-out") { ui.syncStatus == text(R.string.vm_signed_out_offline) }
            assertEquals(MobileSetupPhase.NEEDS_QR_SCAN, ui.setupPhase)
            assertEquals("", ui.activeAccountId)
            assertNull(vm.pairedCredentials)
        } finally {
            // stop(0) closes the server without waiting for exchanges to drain.
            server.stop(0)
        }
    }
}
