package com.sysanor.offline.app

import androidx.work.impl.WorkManagerImpl
import com.sysanor.offline.MainActivity
import com.sysanor.offline.core.AppContainer
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps Kotlin objects from one test to the next, where a phone starts each process
 * afresh. Before each test's application starts, this closes the container and the WorkManager
 * (its database and threads) that the previous test built, so SysanorApp builds new ones on the new
 * test's files, and no activity of the previous test counts as visible.
 */
class FreshProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val started = MainActivity::class.java.getDeclaredField("startedCount").apply { isAccessible = true }
        (started.get(null) as AtomicInteger).set(0)
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
            val field = WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as WorkManagerImpl?)?.run {
                listOf(configuration.executor, configuration.taskExecutor).forEach { (it as? ExecutorService)?.shutdownNow() }
                workDatabase.close()
            }
            field.set(null, null)
        }
        val initialized = AppContainer::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        if (!initialized.getBoolean(AppContainer)) return
        runCatching { AppContainer.database.close() }
        initialized.setBoolean(AppContainer, false)
    }
}
