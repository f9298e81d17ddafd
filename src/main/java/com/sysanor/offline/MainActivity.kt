package com.sysanor.offline

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.link.NearbyBattlePermissions
import com.sysanor.offline.security.PhoneAuthLinkParser
import com.sysanor.offline.ui.SysanorRoot
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : ComponentActivity() {
    // Registered before STARTED, as the activity result API requires. Step counting starts once
    // activity recognition is granted; the tracker itself skips a second start.
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        AppContainer.stepTracker.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SysanorRoot() }
    }

    /** Asks for notifications, activity recognition and the Nearby set, whichever are still missing. */
    fun requestRuntimePermissionsIfNeeded() {
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.ACTIVITY_RECOGNITION)
            addAll(NearbyBattlePermissions.requiredRuntimePermissions())
        }
        val missing = wanted.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        AppContainer.stepTracker.start()
        if (missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray())
    }

    /**
     * Takes a scanned phone sign-in link; anything else goes back to the caller as false. The
     * passkey ceremony that completes the link is not wired yet.
     */
    fun handleAuthenticationQr(raw: String): Boolean = PhoneAuthLinkParser.parse(raw) != null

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
