package com.sysanor.offline

import androidx.activity.ComponentActivity
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : ComponentActivity() {
    override fun onStart() {
        super.onStart()
        startedCount.incrementAndGet()
    }

    override fun onStop() {
        startedCount.decrementAndGet()
        super.onStop()
    }

    companion object {
        private val startedCount = AtomicInteger(0)

        /** True while a MainActivity is started; read from background threads. */
        fun isAppVisible(): Boolean = startedCount.get() > 0
    }
}
