/*
 * Works entirely through reflection on private static fields. It zeroes
 * `MainActivity.startedCount`, shuts down and clears both `WorkManagerImpl` singletons, then
 * closes the container's database and marks the container uninitialised. WorkManager is torn down
 * before the container.
 */
package com.sysanor.offline.app

import androidx.work.impl.WorkManagerImpl
import com.sysanor.offline.MainActivity
import com.sysanor.offline.core.AppContainer
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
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
        // `get(null)` reads a static field; it holds an `AtomicInteger`, which is reset to 0.
        val started = MainActivity::class.java.getDeclaredField("startedCount").apply { isAccessible = true }
        (started.get(null) as AtomicInteger).set(0)
        // Both singleton fields are handled, and either may be null, in which case nothing is
        // closed.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
            val field = WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as WorkManagerImpl?)?.run {
                // Only executors that are `ExecutorService`s can be shut down and awaited; any
                // other kind is skipped.
                val executors = listOf(configuration.executor, configuration.taskExecutor).filterIsInstance<ExecutorService>()
                executors.forEach { it.shutdown() }
                // Room deadlocks when a database closes while a task still opens it: running tasks end first.
                if (executors.all { it.awaitTermination(10, TimeUnit.SECONDS) }) workDatabase.close()
            }
            // The field is cleared even when the executors did not stop in time and the database
            // stayed open, so the next test still builds a fresh WorkManager.
            field.set(null, null)
        }
        val initialized = AppContainer::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        // If the container was never built, there is no database to touch.
        if (!initialized.getBoolean(AppContainer)) return
        // An open still under way on another thread ends first, for the same reason.
        runCatching { AppContainer.database.run { openHelper.writableDatabase; close() } }
        // The flag is reset even when the open-and-close above failed, because `runCatching`
        // swallows the failure.
        initialized.setBoolean(AppContainer, false)
    }
}
