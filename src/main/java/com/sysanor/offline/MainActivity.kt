/*
 * Hosts the Compose UI, requests runtime permissions, and runs the phone sign-in flow that a
 * scanned QR link starts. The sign-in flow runs in lifecycleScope in a fixed order. It fetches a
 * passkey challenge for the link and answers it through Credential Manager. It then posts the
 * answer back and waits on a modal dialog until the user confirms the recovery phrase, and only
 * then hands the credentials to the view model. Progress and errors go to the same
 * SysanorViewModel instance the UI observes, and a process-wide count of started instances lets
 * background threads ask whether the app is on screen.
 */
package com.sysanor.offline

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.lifecycle.lifecycleScope
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.link.NearbyBattlePermissions
import com.sysanor.offline.security.PhoneAuthLinkParser
import com.sysanor.offline.security.PhonePasskeyClient
import com.sysanor.offline.ui.SysanorRoot
import com.sysanor.offline.ui.SysanorViewModel
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MainActivity : ComponentActivity() {
    // Registered before STARTED, as the activity result API requires. Step counting starts once
    // activity recognition is granted; the tracker itself skips a second start.
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        AppContainer.stepTracker.start()
    }

    // The same instance SysanorRoot gets: same owner (this activity), same factory.
    private val viewModel: SysanorViewModel by viewModels { SysanorViewModel.Factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SysanorRoot() }
    }

    /** Asks for notifications, activity recognition and the Nearby set, whichever are still missing. */
    fun requestRuntimePermissionsIfNeeded() {
        // Each of the first two permissions is a runtime permission only from its API level on:
        // notifications from TIRAMISU and activity recognition from Q, so older devices leave it
        // out rather than request it.
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.ACTIVITY_RECOGNITION)
            addAll(NearbyBattlePermissions.requiredRuntimePermissions())
        }
        val missing = wanted.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Called before any dialog so that counting begins here when nothing is missing; after a
        // dialog, the result callback calls start again.
        AppContainer.stepTracker.start()
        // An empty list launches nothing, so an app with every permission granted never sees a
        // dialog.
        if (missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray())
    }

    /**
     * Takes a scanned phone sign-in link; anything else goes back to the caller as false. For a
     * link, the phone proves itself with a passkey (created or asserted through Credential Manager,
     * as the server's challenge asks), shows the recovery phrase the server sends once, and pairs.
     */
    fun handleAuthenticationQr(raw: String): Boolean {
        // Parsing happens synchronously so the caller learns at once whether the code was a
        // sign-in link; everything after that runs in the coroutine and reports only through the
        // view model.
        val link = PhoneAuthLinkParser.parse(raw) ?: return false
        lifecycleScope.launch {
            try {
                viewModel.showSecurePhoneAuthProgress(getString(R.string.vm_verifying_phone_passkey))
                val client = PhonePasskeyClient()
                val challenge = client.options(link)
                val credentialManager = CredentialManager.create(this@MainActivity)
                // Any operation other than "create" takes the assertion path with the same request
                // JSON.
                val credentialJson = if (challenge.operation == "create") {
                    val created = credentialManager.createCredential(this@MainActivity, CreatePublicKeyCredentialRequest(challenge.requestJson))
                    (created as CreatePublicKeyCredentialResponse).registrationResponseJson
                } else {
                    val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(challenge.requestJson)))
                    (credentialManager.getCredential(this@MainActivity, request).credential as PublicKeyCredential).authenticationResponseJson
                }
                // This line is reached only after Credential Manager returns. A failed call, or a
                // credential of an unexpected type that breaks the casts above, throws into the
                // catch below, so pairing never starts.
                val completion = client.complete(link, credentialJson)
                // A null phrase skips the dialog. Otherwise this call suspends until the user
                // confirms, so pairing is accepted only after the phrase has been shown.
                completion.recoveryPhrase?.let { showRecoveryPhrase(it) }
                viewModel.acceptSecurePhonePairing(completion.credentials)
            } catch (error: Exception) {
                // Coroutine cancellation, for example when the activity's lifecycle scope ends, is
                // rethrown so it stops the coroutine instead of being shown as a sign-in error.
                if (error is CancellationException) throw error
                viewModel.showSecurePhoneAuthError(error.message ?: getString(R.string.vm_phone_passkey_failed))
            }
        }
        return true
    }

    /** The phrase is shown this once; pairing goes on when the user confirms having kept it. */
    private suspend fun showRecoveryPhrase(phrase: String) = suspendCancellableCoroutine { shown ->
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pair_recovery_title)
            .setMessage(getString(R.string.pair_recovery_warning) + "\n\n" + phrase)
            .setCancelable(false)
            .setPositiveButton(R.string.pair_recovery_confirm) { _, _ -> shown.resume(Unit) }
            .show()
        // With setCancelable(false), the confirm button is the only way to resume. If the
        // coroutine is cancelled instead, the dialog is dismissed so the phrase does not stay on
        // screen.
        shown.invokeOnCancellation { dialog.dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // Incremented here and decremented before super.onStop, so each instance counts only while
        // it is started.
        startedCount.incrementAndGet()
    }

    override fun onStop() {
        startedCount.decrementAndGet()
        super.onStop()
    }

    companion object {
        /**
         * A count rather than a flag, so two started instances keep isAppVisible true until both
         * have stopped; it is atomic because other threads read it.
         */
        private val startedCount = AtomicInteger(0)

        /** True while a MainActivity is started; read from background threads. */
        fun isAppVisible(): Boolean = startedCount.get() > 0
    }
}
