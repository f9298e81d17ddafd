package com.sysanor.offline.app

import com.sysanor.offline.MainActivity
import com.sysanor.offline.core.AppContainer
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps Kotlin objects from one test to the next, where a phone starts each process
 * afresh. Before each test's application starts, this closes the container the previous test built,
 * so SysanorApp builds a new one on the new test's files, and no activity of the previous test
 * counts as visible.
 */
class FreshProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val started = MainActivity::class.java.getDeclaredField("startedCount").apply { isAccessible = true }
        (started.get(null) as AtomicInteger).set(0)
        val initialized = AppContainer::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        if (!initialized.getBoolean(AppContainer)) return
        runCatching { AppContainer.database.close() }
        initialized.setBoolean(AppContainer, false)
    }
}
