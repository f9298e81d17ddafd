/*
 * Posts the app's Android notifications for partner care needs, growth milestones, wake-ups,
 * battle challenges and server-pushed events, and sets up the three channels they use. Each public
 * entry point calls ensureChannels first, checks the notification permission, builds a
 * NotificationCompat notification and posts it through safeNotify with a tap action that opens
 * MainActivity. Care needs and challenges share a fingerprint-plus-cooldown scheme kept in one
 * SharedPreferences file, so an unchanged situation is repeated only after its cooldown. Server
 * events are deduplicated by a bounded set of posted IDs in the same preferences, and the caller
 * gets back the IDs it can acknowledge.
 */
package com.sysanor.offline.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.sysanor.offline.MainActivity
import com.sysanor.offline.R
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.sync.model.BattleChallengeSummary
import com.sysanor.offline.sync.model.MobileNotificationEvent
import java.io.IOException

object SysanorNotificationCenter {
    private const val NEEDS_CHANNEL_ID = "sysanor_vpet_calls_v2"
    private const val LIFECYCLE_CHANNEL_ID = "sysanor_lifecycle_v1"
    private const val SERVER_CHANNEL_ID = "sysanor_server"
    /**
     * Fixed IDs make each kind of notification replace its own previous one. Event IDs start at
     * SERVER_EVENT_NOTIFICATION_BASE, above all of these.
     */
    private const val NEEDS_NOTIFICATION_ID = 82001
    private const val SERVER_NOTIFICATION_ID = 82002
    private const val LIFECYCLE_NOTIFICATION_ID = 82003
    private const val WAKE_NOTIFICATION_ID = 82004
    private const val SERVER_EVENT_NOTIFICATION_BASE = 83000
    /**
     * 30 minutes for care reminders and 15 minutes for challenge reminders. The cooldown only
     * applies while the fingerprint stays the same.
     */
    private const val NEEDS_REMINDER_COOLDOWN_MS = 30 * 60_000L
    private const val SERVER_REMINDER_COOLDOWN_MS = 15 * 60_000L
    private const val PREFS_NAME = "sysanor_notifications"
    private const val NEEDS_FINGERPRINT_KEY = "needs_fingerprint"
    private const val SERVER_FINGERPRINT_KEY = "server_fingerprint"
    private const val NEEDS_LAST_AT_KEY = "needs_last_at"
    private const val SERVER_LAST_AT_KEY = "server_last_at"
    private const val SERVER_EVENT_IDS_KEY = "server_event_ids"
    private const val SERVER_EVENT_GROUP_KEY = "sysanor_server_events"
    /**
     * Upper bound on server event IDs kept in preferences. The highest IDs are kept, which stops
     * the stored set from growing without limit.
     */
    private const val MAX_TRACKED_SERVER_EVENT_IDS = 256

    /**
     * Safe to call on every post, because creating a channel that already exists does not reset
     * it. The system keeps user-visible settings such as importance, sound and vibration after
     * first creation, so changing those values here has no effect on an existing channel ID.
     */
    fun ensureChannels(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val needsChannel = NotificationChannel(
            NEEDS_CHANNEL_ID,
            context.getString(R.string.notification_channel_needs_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notification_channel_needs_description)
            enableVibration(true)
            // Android reads this array as alternating off and on durations in milliseconds,
            // starting with an off delay.
            vibrationPattern = longArrayOf(0L, 180L, 120L, 180L, 120L, 420L)
            enableLights(true)
            // The sound comes from a bundled raw resource, addressed by the android.resource URI
            // that rawResourceUri builds.
            setSound(
                rawResourceUri(context, R.raw.vpet_call),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val lifecycleChannel = NotificationChannel(
            LIFECYCLE_CHANNEL_ID,
            context.getString(R.string.notification_channel_lifecycle_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notification_channel_lifecycle_description)
            enableVibration(true)
            vibrationPattern = longArrayOf(0L, 250L, 100L, 250L, 100L, 700L)
            enableLights(true)
            setSound(
                rawResourceUri(context, R.raw.vpet_lifecycle),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val serverChannel = NotificationChannel(
            SERVER_CHANNEL_ID,
            context.getString(R.string.notification_channel_server_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notification_channel_server_description)
        }
        // Registers the care-needs, lifecycle and server channels in one call.
        mgr.createNotificationChannels(listOf(needsChannel, lifecycleChannel, serverChannel))
    }

    /**
     * forceAlert skips the cooldown check but still needs at least one alert and the notification
     * permission.
     */
    fun notifyPartnerNeeds(context: Context, partner: PartnerState, forceAlert: Boolean = false) {
        ensureChannels(context)
        val alerts = buildNeedsAlerts(context, partner)
        val manager = NotificationManagerCompat.from(context)
        val pref = prefs(context)
        // With no alerts, the stored fingerprint is cleared and the notification is cancelled
        // before the permission check. Any future alert then counts as new and is sent at once.
        if (alerts.isEmpty()) {
            clearFingerprint(pref, NEEDS_FINGERPRINT_KEY, NEEDS_LAST_AT_KEY)
            manager.cancel(NEEDS_NOTIFICATION_ID)
            return
        }
        if (!canPostNotifications(context)) return

        // The fingerprint joins the alert codes in the order buildNeedsAlerts adds them, then
        // appends the call fields. For example, alerts hp_critical and waste_2, reason R and
        // missed=false give "hp_critical|waste_2:R:false". A change in waste count alone changes
        // the fingerprint.
        val fingerprint = alerts.joinToString(separator = "|") { it.code } +
            ":${partner.careCallReason}:${partner.careCallMissed}"
        val now = System.currentTimeMillis()
        // shouldSend is evaluated first, so it saves the fingerprint and time only when it would
        // allow the post by itself. A forced post that shouldSend rejected leaves the stored time
        // unchanged.
        if (!shouldSend(pref, NEEDS_FINGERPRINT_KEY, NEEDS_LAST_AT_KEY, fingerprint, NEEDS_REMINDER_COOLDOWN_MS, now) && !forceAlert) {
            return
        }

        val digimonName = displayName(context, partner)
        // A missed call takes priority over death for the title. A dead partner has only the
        // single "dead" alert, so its body is that one message.
        val title = when {
            partner.careCallMissed -> context.getString(R.string.notification_call_missed, digimonName)
            partner.isDead -> context.getString(R.string.notification_partner_down, digimonName)
            else -> context.getString(R.string.notification_partner_needs_care, digimonName)
        }
        // The collapsed text shows at most the first two messages. The expanded text lists all of
        // them as bullets.
        val compact = alerts.take(2).joinToString(separator = " • ") { it.message }
        val expanded = alerts.joinToString(separator = "\n") { "• ${it.message}" }
        val notification = NotificationCompat.Builder(context, NEEDS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(compact)
            .setStyle(NotificationCompat.BigTextStyle().bigText(expanded))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent(context, 1201))
            .build()
        safeNotify(manager, NEEDS_NOTIFICATION_ID, notification)
    }

    /**
     * A DIGITAMA stage picks the hatch wording, and any other stage picks the digivolution
     * wording. minutesRemaining is passed into the body string as a format argument.
     */
    fun notifyLifecycleMilestone(context: Context, partner: PartnerState, minutesRemaining: Long) {
        val digimonName = displayName(context, partner)
        val isHatch = partner.stage == GrowthStage.DIGITAMA
        val title = if (isHatch) {
            context.getString(R.string.notification_hatch_soon_title)
        } else {
            context.getString(R.string.notification_digivolution_soon_title, digimonName)
        }
        val body = if (isHatch) {
            context.getString(R.string.notification_hatch_soon_body, minutesRemaining)
        } else {
            context.getString(R.string.notification_digivolution_soon_body, minutesRemaining)
        }
        postLifecycleNotification(context, title, body)
    }

    /**
     * Uses the same stage test as notifyLifecycleMilestone. The ready notification replaces the
     * milestone one, because both post under LIFECYCLE_NOTIFICATION_ID.
     */
    fun notifyLifecycleReady(context: Context, partner: PartnerState) {
        val digimonName = displayName(context, partner)
        val isHatch = partner.stage == GrowthStage.DIGITAMA
        val title = if (isHatch) {
            context.getString(R.string.notification_hatch_ready_title)
        } else {
            context.getString(R.string.notification_digivolution_ready_title, digimonName)
        }
        val body = if (isHatch) {
            context.getString(R.string.notification_hatch_ready_body)
        } else {
            context.getString(R.string.notification_digivolution_ready_body)
        }
        postLifecycleNotification(context, title, body)
    }

    fun notifyLifecycleCompleted(context: Context, partner: PartnerState) {
        val digimonName = displayName(context, partner)
        // Unlike the other lifecycle methods, this checks the recorded last event. Any value other
        // than "hatch" is reported as a digivolution.
        val isHatch = partner.lastLifecycleEvent == "hatch"
        val title = if (isHatch) {
            context.getString(R.string.notification_hatched_title, digimonName)
        } else {
            context.getString(R.string.notification_digivolved_title, digimonName)
        }
        postLifecycleNotification(context, title, context.getString(R.string.notification_lifecycle_completed_body))
    }

    /**
     * Posts on the care channel under its own ID, so it sounds like a care call but does not
     * replace the care-needs notification. It has no cooldown.
     */
    fun notifyWakeUp(context: Context, partner: PartnerState) {
        ensureChannels(context)
        if (!canPostNotifications(context)) return

        val notification = NotificationCompat.Builder(context, NEEDS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_wake_title, displayName(context, partner)))
            .setContentText(context.getString(R.string.notification_wake_body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent(context, 1204))
            .build()
        NotificationManagerCompat.from(context).also { safeNotify(it, WAKE_NOTIFICATION_ID, notification) }
    }

    @Throws(IOException::class)
    fun notifyIncomingChallenges(
        context: Context,
        incomingChallenges: List<BattleChallengeSummary>,
    ) {
        ensureChannels(context)
        val manager = NotificationManagerCompat.from(context)
        val pref = prefs(context)
        // A challenge counts when it can be answered or is still pending. Sorting puts the
        // earliest deadline first, and challenges without a deadline sort last via Long.MAX_VALUE.
        val actionable = incomingChallenges
            .filter { it.canRespond || it.status == "pending" }
            .sortedBy { it.decisionDueAtEpochMs ?: Long.MAX_VALUE }
        if (actionable.isEmpty()) {
            clearFingerprint(pref, SERVER_FINGERPRINT_KEY, SERVER_LAST_AT_KEY)
            manager.cancel(SERVER_NOTIFICATION_ID)
            return
        }
        if (!canPostNotifications(context)) return

        // Each entry is "id:status:due", with 0 standing for no deadline. A new challenge, a
        // status change or a moved deadline triggers an immediate post, while an unchanged list
        // repeats at most every 15 minutes.
        val fingerprint = actionable.joinToString(separator = "|") {
            "${it.challengeId}:${it.status}:${it.decisionDueAtEpochMs ?: 0L}"
        }
        val now = System.currentTimeMillis()
        if (!shouldSend(pref, SERVER_FINGERPRINT_KEY, SERVER_LAST_AT_KEY, fingerprint, SERVER_REMINDER_COOLDOWN_MS, now)) return

        val title: String
        val body: String
        // One challenge gives a title naming the rival and a body naming the mode, with a blank
        // mode shown as "natural". Several challenges give a count title and up to three distinct
        // rival names; blank names fall back to a placeholder and are deduplicated together.
        if (actionable.size == 1) {
            val challenge = actionable.first()
            val rivalName = challenge.challengerName.ifBlank {
                context.getString(R.string.notification_unknown_tamer)
            }
            val modeLabel = challenge.mode.ifBlank { "natural" }
            title = context.getString(R.string.notification_challenge_title, rivalName)
            body = context.getString(R.string.notification_challenge_body, modeLabel)
        } else {
            val rivalPreview = actionable.asSequence()
                .map { it.challengerName.ifBlank { context.getString(R.string.notification_unknown) } }
                .distinct()
                .take(3)
                .joinToString(separator = ", ")
            title = context.getString(R.string.notification_challenges_title, actionable.size)
            body = context.getString(R.string.notification_challenges_body, rivalPreview)
        }

        val notification = NotificationCompat.Builder(context, SERVER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent(context, 1202))
            .build()
        safeNotify(manager, SERVER_NOTIFICATION_ID, notification)
    }

    /**
     * Returns the IDs that are shown now or were shown on an earlier call, so the caller can
     * acknowledge them to the server. Without permission it returns an empty set, so nothing is
     * acknowledged and the events come back on a later call.
     */
    fun notifyServerEvents(
        context: Context,
        events: List<MobileNotificationEvent>,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Set<Long> {
        ensureChannels(context)
        if (!canPostNotifications(context)) return emptySet()
        val manager = NotificationManagerCompat.from(context)
        val pref = prefs(context)
        // The set is copied because the one returned by getStringSet must not be modified in
        // place.
        val postedIds = (pref.getStringSet(SERVER_EVENT_IDS_KEY, emptySet()) ?: emptySet()).toMutableSet()
        val acknowledgeable = linkedSetOf<Long>()
        // Events are skipped when their ID is zero or negative, or when they have expired
        // (expiresAt must be strictly after now). No expiry means the event is kept. Posting in
        // ascending ID order makes newer events appear later.
        events.asSequence()
            .filter { it.id > 0L }
            .filter { event -> (event.expiresAtEpochMs?.let { expiresAt -> expiresAt > nowEpochMs } ?: true) }
            .sortedBy { it.id }
            .forEach { event ->
                val eventKey = event.id.toString()
                // An event posted on an earlier call is acknowledged again without being shown
                // again.
                if (postedIds.contains(eventKey)) {
                    acknowledgeable.add(event.id)
                    return@forEach
                }
                val isLifecycle = event.category == "lifecycle" || event.eventType.startsWith("lifecycle.")
                // Lifecycle events also count as care, which gives them high priority. Channel
                // selection checks lifecycle before care, so they still go to the lifecycle
                // channel.
                val isCare = event.category == "care" || event.eventType.startsWith("care.") || isLifecycle
                val isUrgent = event.severity in setOf("warning", "critical")
                val channelId = when {
                    isLifecycle -> LIFECYCLE_CHANNEL_ID
                    isCare -> NEEDS_CHANNEL_ID
                    else -> SERVER_CHANNEL_ID
                }
                val category = when {
                    // "battle" is checked before the lifecycle and care tests, so a
                    // battle-category event with a "care." type still gets CATEGORY_MESSAGE.
                    event.category == "battle" -> NotificationCompat.CATEGORY_MESSAGE
                    isLifecycle -> NotificationCompat.CATEGORY_ALARM
                    isCare -> NotificationCompat.CATEGORY_STATUS
                    else -> NotificationCompat.CATEGORY_EVENT
                }
                val priority = if (isUrgent || isCare) {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                }
                val notification = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(event.title)
                    .setContentText(event.body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(event.body))
                    .setPriority(priority)
                    .setCategory(category)
                    .setWhen(event.occurredAtEpochMs.coerceAtMost(nowEpochMs))
                    .setShowWhen(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(!isLifecycle)
                    .setAutoCancel(true)
                    .setGroup(SERVER_EVENT_GROUP_KEY)
                    .setContentIntent(
                        openAppPendingIntent(
                            context = context,
                            requestCode = eventNotificationId(event.id),
                            destination = event.action,
                            serverEventId = event.id,
                        )
                    )
                    .build()
                // Only a successful post records the ID and acknowledges it. A post that hits a
                // SecurityException is retried on the next call.
                if (safeNotify(manager, eventNotificationId(event.id), notification)) {
                    postedIds.add(eventKey)
                    acknowledgeable.add(event.id)
                }
            }
        // Non-numeric entries are dropped, and the 256 largest IDs are kept. IDs below that cutoff
        // are forgotten, so the same event arriving again could be posted again.
        if (postedIds.isNotEmpty()) {
            val boundedIds = postedIds.asSequence()
                .mapNotNull { it.toLongOrNull() }
                .sortedDescending()
                .take(MAX_TRACKED_SERVER_EVENT_IDS)
                .map(Long::toString)
                .toSet()
            pref.edit()
                .putStringSet(SERVER_EVENT_IDS_KEY, boundedIds)
                .apply()
        }
        return acknowledgeable
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns true when the fingerprint differs from the stored one or the cooldown has passed,
     * and then stores the new fingerprint and time. On first use the fingerprint is null and the
     * time is 0, so it sends. For example, with the same fingerprint and a 30-minute cooldown, a
     * check 10 minutes later returns false and one 31 minutes later returns true.
     */
    private fun shouldSend(
        pref: SharedPreferences,
        fingerprintKey: String,
        lastAtKey: String,
        fingerprint: String,
        cooldownMs: Long,
        nowEpochMs: Long,
    ): Boolean {
        val previousFingerprint = pref.getString(fingerprintKey, null)
        val lastNotifiedAt = pref.getLong(lastAtKey, 0L)
        val fingerprintChanged = previousFingerprint != fingerprint
        val cooldownElapsed = nowEpochMs - lastNotifiedAt >= cooldownMs
        if (!fingerprintChanged && !cooldownElapsed) return false
        pref.edit()
            .putString(fingerprintKey, fingerprint)
            .putLong(lastAtKey, nowEpochMs)
            .apply()
        return true
    }

    private fun clearFingerprint(
        pref: SharedPreferences,
        fingerprintKey: String,
        lastAtKey: String,
    ) {
        pref.edit().remove(fingerprintKey).remove(lastAtKey).apply()
    }

    /**
     * Before Android 13 there is no runtime notification permission, so posting is always allowed
     * there.
     */
    private fun canPostNotifications(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false instead of throwing when the system rejects the post for lack of permission.
     * Other exceptions still propagate.
     */
    private fun safeNotify(
        manager: NotificationManagerCompat,
        notificationId: Int,
        notification: Notification,
    ): Boolean = try {
        manager.notify(notificationId, notification)
        true
    } catch (e: SecurityException) {
        false
    }

    /**
     * The flags bring an existing MainActivity to the front instead of stacking a new one. The
     * extras are added only when they have a value: a non-blank destination and a positive event
     * ID.
     */
    private fun openAppPendingIntent(
        context: Context,
        requestCode: Int,
        destination: String? = null,
        serverEventId: Long? = null,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!destination.isNullOrBlank()) {
                putExtra("sysanor_destination", destination)
            }
            if (serverEventId != null && serverEventId > 0L) {
                putExtra("mobile_notification_id", serverEventId)
            }
        }
        // FLAG_IMMUTABLE meets the mutability requirement on newer Android versions.
        // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent that reuses the same
        // request code.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * XORs the high 32 bits of the ID into the low ones, then keeps 20 bits, giving notification
     * IDs from 83000 to 1131575. For example, event ID 5 gives 83005.
     */
    private fun eventNotificationId(eventId: Long): Int {
        val folded = ((eventId ushr 32) xor eventId).toInt() and 0x000F_FFFF
        return SERVER_EVENT_NOTIFICATION_BASE + folded
    }

    /**
     * A trimmed nickname wins. Otherwise the species slug is split on '-' and '_' and each piece
     * is capitalised, so "sample-name_x" becomes "Sample Name X". A blank slug falls back to a
     * generic string.
     */
    private fun displayName(context: Context, partner: PartnerState): String {
        if (partner.nickname.trim().isNotBlank()) return partner.nickname.trim()
        val raw = partner.speciesSlug.trim()
        if (raw.isBlank()) return context.getString(R.string.notification_your_digimon)
        return raw.split('-', '_').joinToString(" ") { token ->
            token.replaceFirstChar { ch -> ch.uppercase() }
        }
    }

    /**
     * A dead partner short-circuits to one alert. Otherwise each threshold adds an alert in a
     * fixed order, which sets both the display order and the fingerprint. The lights check applies
     * only while asleep and the energy check only while awake, so those two never appear together.
     */
    private fun buildNeedsAlerts(context: Context, partner: PartnerState): List<NeedAlert> {
        if (partner.isDead) {
            return listOf(NeedAlert("dead", context.getString(R.string.notification_need_dead)))
        }
        val alerts = mutableListOf<NeedAlert>()
        if (partner.isAsleep && partner.lightsOn) {
            alerts.add(NeedAlert("lights_on", context.getString(R.string.notification_need_lights)))
        }
        if (partner.hp <= 30) {
            alerts.add(NeedAlert("hp_critical", context.getString(R.string.notification_need_hp, partner.hp)))
        }
        if (partner.hunger >= 80) {
            alerts.add(NeedAlert("hunger_high", context.getString(R.string.notification_need_hunger, partner.hunger)))
        }
        if (partner.wasteCount > 0) {
            alerts.add(NeedAlert("waste_${partner.wasteCount}", context.getString(R.string.notification_need_waste, partner.wasteCount)))
        }
        if (partner.energy <= 25 && !partner.isAsleep) {
            alerts.add(NeedAlert("energy_low", context.getString(R.string.notification_need_energy, partner.energy)))
        }
        if (partner.virus >= 70) {
            alerts.add(NeedAlert("virus_high", context.getString(R.string.notification_need_virus, partner.virus)))
        }
        if (partner.sick >= 60) {
            alerts.add(NeedAlert("sick_high", context.getString(R.string.notification_need_sick, partner.sick)))
        }
        return alerts
    }

    /**
     * Shared by the three lifecycle methods. The fixed request code 1203 and the "digivolution"
     * destination send every lifecycle tap to the same screen.
     */
    private fun postLifecycleNotification(context: Context, title: String, body: String) {
        ensureChannels(context)
        if (!canPostNotifications(context)) return
        val notification = NotificationCompat.Builder(context, LIFECYCLE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent(context, 1203, destination = "digivolution"))
            .build()
        NotificationManagerCompat.from(context).also { safeNotify(it, LIFECYCLE_NOTIFICATION_ID, notification) }
    }

    private fun rawResourceUri(context: Context, resId: Int): Uri {
        return Uri.parse("android.resource://${context.packageName}/$resId")
    }

    /**
     * The code goes into the change-detection fingerprint, and the message is the localised text
     * shown to the user.
     */
    private data class NeedAlert(
        val code: String,
        val message: String,
    )
}
