/*
 * Uses one activity and its view model through both phases. First it waits until the setup message
 * is the scan prompt and the screen has settled, and captures that screen. Then it writes pairing
 * credentials straight into the container's store, asks the view model to continue offline, and
 * captures again once the setup phase reaches READY.
 */
package com.sysanor.offline

import androidx.arch.core.executor.testing.CountingTaskExecutorRule
import androidx.lifecycle.ViewModelProvider
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.host.PasskeyProviderStandIn
import com.sysanor.offline.security.MobilePairingCredentials
import com.sysanor.offline.ui.MobileSetupPhase
import com.sysanor.offline.ui.SysanorViewModel
import com.sysanor.offline.ui.screens.ComposeScreen
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host: the real SysanorApp and MainActivity. Prints the
 * texts of the setup screen and, after continuing offline with a stored pairing, of the device
 * screen, and writes a PNG of each to target/screens/. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w380dp-h760dp-xhdpi")
class AppLauncher {
    /**
     * Counts architecture-component tasks; it is passed to `settled` in the first wait.
     */
    @get:Rule val tasks = CountingTaskExecutorRule()

    @Test fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PasskeyProviderStandIn.install(activity)
        val screen = ComposeScreen(activity)
        // Asking the activity's store for `SysanorViewModel` returns the instance already held
        // there, if any, so the test reads the same state the screen shows.
        val viewModel = ViewModelProvider(activity, SysanorViewModel.Factory)[SysanorViewModel::class.java]
        screen.waitUntil("the setup screen after the start-up check") {
            // Both conditions must hold together: the setup message alone may appear before the
            // screen has settled.
            viewModel.ui.value.setupMessage == activity.getString(R.string.vm_scan_connect_qr) && screen.settled(tasks)
        }
        show(screen, "setup")

        // The credentials must be stored before the next call, which continues with whatever
        // pairing the store holds; the download is marked complete.
        AppContainer.mobilePairingStore.save(
            MobilePairingCredentials("tamer-1", "offline", "https://app.example", "https://app.example", initialDownloadComplete = true),
        )
        viewModel.continueOfflineWithoutRebind()
        // The wait ends only when the view model reports READY, not when the screen changes.
        screen.waitUntil("the device screen") { viewModel.ui.value.setupPhase == MobileSetupPhase.READY }
        screen.idle(500)
        show(screen, "device")
    }

    private fun show(screen: ComposeScreen, name: String) {
        // The path is relative to the working directory, and it is made absolute so the printed
        // location is unambiguous.
        val png = File("target/screens/$name.png").absoluteFile
        screen.writePng(png)
        println("== $name screen ($png)")
        // Prints each text the screen reports on its own indented line under the heading.
        screen.texts().forEach { println("  $it") }
    }
}
