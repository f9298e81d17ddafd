/*
 * Runs the app through MainActivity under Robolectric on a 380×760 dp screen and drives it through
 * ComposeScreen, finding buttons by their string resources. continueOffline is the shared start.
 * It waits for the start-up check to ask for a QR scan, seeds inventory, a tamer profile and
 * pairing credentials marked downloaded, then continues offline and waits for READY. The view
 * model comes from the activity's ViewModelProvider with the same Factory, so the tests read the
 * instance the screen shows. CountingTaskExecutorRule counts the architecture-components
 * background tasks that ComposeScreen.settled checks.
 */
package com.sysanor.offline.ui.screens

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.arch.core.executor.testing.CountingTaskExecutorRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sysanor.offline.MainActivity
import com.sysanor.offline.R
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.data.local.entity.SpriteAssetEntity
import com.sysanor.offline.data.local.entity.TamerProfileEntity
import com.sysanor.offline.domain.CareCallReason
import com.sysanor.offline.domain.VpetAlarmType
import com.sysanor.offline.notifications.VpetLifecycleProcessor
import com.sysanor.offline.security.MobilePairingCredentials
import com.sysanor.offline.sync.AssetSyncCoordinator
import com.sysanor.offline.ui.MobileSetupPhase
import com.sysanor.offline.ui.SysanorUiState
import com.sysanor.offline.ui.SysanorViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as a user meets it: MainActivity, SysanorRoot and the real view model over the real container. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w380dp-h760dp")
class DeviceScreenTest {
    /**
     * Counts tasks run on the architecture-components executor, which settled treats as the
     * database's background work.
     */
    @get:Rule val tasks = CountingTaskExecutorRule()
    // Started inside each test, so the rule counts the view model's start-up work from its beginning.
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Lazy like the activity, so the 16 ms frame delay is set only when a test first touches the
     * screen.
     */
    private val screen by lazy { ComposeScreen(activity) }
    /**
     * Fetched through the activity, so this is the instance the screen renders, not a second one.
     */
    private val viewModel by lazy { ViewModelProvider(activity, SysanorViewModel.Factory)[SysanorViewModel::class.java] }
    private val ui: SysanorUiState get() = viewModel.ui.value

    /** A paired account whose first download finished, with food, medicine and a jogress partner on the phone. */
    private fun continueOffline(beforeContinuing: () -> Unit = {}) {
        // The view model's start-up check has found no pairing and asks for a scan.
        screen.waitUntil("the setup screen after the start-up check") { ui.setupMessage == string(R.string.vm_scan_connect_qr) && screen.settled(tasks) }
        // Pairing and seeded rows must share this account id for the seeded items and profile to
        // be loaded.
        val account = "tamer-1"
        runBlocking {
            val db = AppContainer.database
            listOf("meat" to "food", "bandage" to "medicine").forEach { (slug, category) ->
                db.inventoryItemDao().upsert(InventoryItemEntity(account, slug, null, slug, category, category, 2, 99, 10, "test", null, 0, "{}"))
            }
            val jogress = """{"jogress":{"loaded_partners":[{"tamer_digimon_id":7,"species_slug":"koromon","species_name":"Koromon","level":3}]}}"""
            // The last field holds JSON with one loaded jogress partner, which the jogress backup
            // in the menu test works on.
            db.tamerProfileDao().upsert(TamerProfileEntity(account, "Tai", "", 1, 0, 100, 0, "[]", jogress))
        }
        // initialDownloadComplete marks the first download as done, so continuing offline needs no
        // server.
        AppContainer.mobilePairingStore.save(
            MobilePairingCredentials(account, "offline", "https://app.example", "https://app.example", initialDownloadComplete = true),
        )
        // Runs after seeding and before continuing, so a test can change the saved state the view
        // model will load, as the hatch test does.
        beforeContinuing()
        viewModel.continueOfflineWithoutRebind()
        // Non-empty inventory shows the seeded rows were loaded, not only that setup reached
        // READY.
        screen.waitUntil("the device screen") { ui.setupPhase == MobileSetupPhase.READY && ui.inventoryItems.isNotEmpty() }
    }

    /**
     * Resolves through the activity's resources, the same ones the screen draws its labels from.
     */
    private fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    @Test fun startsOnSetupThenContinuesOfflineToThePartner() {
        screen.waitUntil("the setup screen") { screen.shows(string(R.string.pair_title)) }
        assertTrue(screen.shows(string(R.string.pair_connect)))

        continueOffline()
        screen.waitUntil("the partner") { screen.shows("Koromon") }
        // The partner sprite's content description names the species, so it appears among the
        // labels.
        assertTrue(screen.shows(string(R.string.runtime_partner_sprite_description, "Koromon")))

        // The sync menu opens from the drawer; a new QR scan returns to setup, from where the
        // user continues offline again.
        screen.click(string(R.string.open_app_menu))
        screen.click(string(R.string.menu_sync_transfer))
        // The status before the sync, so the wait below can tell when the sync wrote a new one.
        val status = ui.syncStatus
        screen.click(string(R.string.sync_everywhere_now))
        screen.waitUntil("the sync result") { !ui.syncing && ui.syncStatus != status }
        screen.click(string(R.string.sync_scan_new_qr))
        // A new scan sends the app back to setup, which offers continuing offline again.
        screen.waitUntil("the setup screen again") { screen.shows(string(R.string.pair_continue_offline)) }
        screen.click(string(R.string.pair_continue_offline))
        // The setup title must also be gone, so the partner name is not matched while setup is
        // still on screen.
        screen.waitUntil("the device screen again") { screen.shows("Koromon") && !screen.shows(string(R.string.pair_title)) }
    }

    @Test fun eachMenuButtonReachesTheViewModel() {
        continueOffline()
        fun menu(icon: Int, button: Int, what: String, done: (before: SysanorUiState) -> Boolean) {
            // Menu buttons are labelled by a content description formatted with the icon's name.
            screen.click(string(R.string.menu_content_description, string(icon)))
            val before = ui
            screen.click(string(button))
            screen.waitUntil(what) { done(before) }
            // A pending consumption keeps the menu's dialog up until the feeding plays through, so
            // the test closes it later itself.
            if (ui.pendingConsumption == null) screen.click(string(R.string.common_close))
        }
        fun drawer(menu: Int, button: Int, what: String, done: (before: SysanorUiState) -> Boolean) {
            screen.click(string(R.string.open_app_menu))
            screen.click(string(menu))
            val before = ui
            screen.click(string(button))
            screen.waitUntil(what) { done(before) }
            screen.click(string(R.string.common_close))
        }
        // Counts any change to the event log as the action having reached the view model.
        val logged = { before: SysanorUiState -> ui.eventLog != before.eventLog }

        // Feeding shows its dialog, which plays through and acknowledges the consumption.
        menu(R.string.menu_food, R.string.feed_standard_meal, "a pending meal") { ui.pendingConsumption != null }
        // The feeding title is matched in upper case, the form the dialog shows.
        screen.waitUntil("the feeding dialog") { screen.shows(string(R.string.feeding_title).uppercase()) }
        screen.waitUntil("the meal acknowledged") { ui.pendingConsumption == null && !screen.shows(string(R.string.feeding_title).uppercase()) }
        // Closes the food menu the helper left open while the meal was pending.
        screen.click(string(R.string.common_close))

        menu(R.string.menu_train, R.string.train_offense, "training", logged)
        menu(R.string.menu_clean, R.string.clean_toilet, "cleaning", logged)
        menu(R.string.menu_medicine, R.string.common_use, "medicine", logged)
        menu(R.string.menu_call, R.string.clock_check, "the digivolution check", logged)
        menu(R.string.menu_battle, R.string.battle_run_wild, "an encounter") { ui.lastEncounter != null }
        val adventureOn = ui.adventure.enabled
        // The button is chosen from the current state, so the toggle is checked whichever way the
        // mode starts.
        drawer(R.string.menu_adventure, if (adventureOn) R.string.adventure_pause else R.string.adventure_enable, "adventure toggled") { ui.adventure.enabled != adventureOn }
        drawer(R.string.menu_jogress, R.string.jogress_back_up, "a backup queued", logged)
        menu(R.string.menu_light, R.string.lights_off_sleep, "lights off") { !ui.partner.lightsOn && ui.partner.isAsleep }
        // Turning the lights off must also leave no lights care call behind.
        assertNotEquals(CareCallReason.LIGHTS.wireValue, ui.partner.careCallReason)
    }

    @Test fun lightsOffAnswersTheBedtimeLightsCall() {
        continueOffline()
        val partner = ui.partner
        // Handles a bedtime alarm for the current partner directly, raising the lights call
        // without waiting for a real alarm.
        runBlocking { VpetLifecycleProcessor.process(activity, VpetAlarmType.BEDTIME, "bedtime", partner.id, partner.speciesSlug, partner.stage.name, -1L) }
        screen.waitUntil("the lights call") { ui.partner.isAsleep && ui.partner.careCallReason == CareCallReason.LIGHTS.wireValue }
        screen.click(string(R.string.menu_content_description, string(R.string.menu_light)))
        screen.click(string(R.string.lights_off_sleep))
        screen.waitUntil("the lights off") { !ui.partner.lightsOn && ui.partner.isAsleep && ui.partner.careCallReason != CareCallReason.LIGHTS.wireValue }
    }

    /** A one-colour PNG at [relativePath] among the synced assets on the phone. */
    private fun syncedImage(relativePath: String, color: Int) {
        val file = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "${AssetSyncCoordinator.ASSET_BASE_DIR}/$relativePath")
        file.parentFile!!.mkdirs()
        // An 8×8 bitmap (64 pixels) of the one colour, written as a PNG where the screen looks for
        // synced files.
        file.outputStream().use { Bitmap.createBitmap(IntArray(64) { color }, 8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun syncedSpriteIsDrawnUnderNativeGraphics() {
        syncedImage("images/koromon/idle_0.png", Color.MAGENTA)
        runBlocking {
            // A sprite row for koromon's idle frame pointing at the file just written.
            AppContainer.database.spriteAssetDao().upsertAll(
                listOf(SpriteAssetEntity("koromon-idle-0", "koromon", "idle", "idle_0", 0, 500, true, false, "images/koromon/idle_0.png", "", 0)),
            )
        }
        continueOffline()
        // Magenta pixels in the window show the synced file was read and drawn.
        screen.waitUntil("the synced sprite") { screen.drawsColor(Color.MAGENTA) }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun syncedMenuIconIsShownInsteadOfItsLetters() {
        // The path matches the seeded meat item, so its icon can be loaded from the synced files;
        // cyan pixels show it was drawn.
        syncedImage("images/Menu/meat.png", Color.CYAN)
        continueOffline()
        screen.waitUntil("the synced menu icon") { screen.drawsColor(Color.CYAN) }
    }

    @Test fun hatchCeremonyIsShownAndAcknowledged() {
        continueOffline {
            runBlocking {
                val partner = AppContainer.partnerRepository.partner.value
                // Saved before continuing offline, so the view model loads a partner with an
                // unacknowledged hatch.
                AppContainer.partnerRepository.save(partner.copy(lastLifecycleEvent = "hatch", lastLifecycleAtEpochMs = System.currentTimeMillis()))
            }
        }
        screen.waitUntil("the ceremony") { screen.shows(string(R.string.ceremony_hatch_title)) }
        screen.waitUntil("the continue button") { screen.shows(string(R.string.ceremony_continue)) }
        screen.click(string(R.string.ceremony_continue))
        screen.waitUntil("the ceremony acknowledged") { ui.pendingLifecycleCeremony == null }
        assertFalse(screen.shows(string(R.string.ceremony_hatch_title)))
        // After Continue the title is gone and the partner no longer has an unseen lifecycle
        // event.
        assertFalse(ui.partner.hasUnseenLifecycleEvent)
    }
}
