/*
 * Keeps per-account minute bookkeeping in private SharedPreferences. claimElapsedMinutes returns
 * whole minutes since the stored tick, accrueJournalMinutes batches those minutes until a
 * threshold or flush, and alignToServer resets the tick. Methods are synchronized on the instance,
 * and writes use apply.
 */
package com.sysanor.offline.domain

import android.content.Context

/**
 * Stores the last tick timestamp and the pending tick journal per account,
 * anchored to the device wall clock.
 */
class VpetClockStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun claimElapsedMinutes(
        accountId: String,
        nowEpochMs: Long = System.currentTimeMillis(),
        maxMinutes: Long = MAX_OFFLINE_MINUTES,
    ): Long {
        val key = LAST_TICK_PREFIX + accountId.trim()
        val lastTickAt = preferences.getLong(key, 0L)
        // On a first call, or when the clock moved backwards, now is stored and nothing is
        // claimed.
        if (lastTickAt <= 0L || nowEpochMs <= lastTickAt) {
            preferences.edit().putLong(key, nowEpochMs).apply()
            return 0L
        }

        // The tick advances only by the claimed minutes. Example: after 150 s, 2 minutes are
        // returned and 30 s carry over; time beyond maxMinutes likewise stays for later calls.
        val elapsed = ((nowEpochMs - lastTickAt) / 60_000L).coerceIn(0L, maxMinutes.coerceAtLeast(1L))
        if (elapsed <= 0L) return 0L

        preferences.edit()
            .putLong(key, lastTickAt + elapsed * 60_000L)
            .apply()
        return elapsed
    }

    @Synchronized
    fun accrueJournalMinutes(
        accountId: String,
        elapsedMinutes: Long,
        flush: Boolean,
        thresholdMinutes: Long = 5L,
    ): Long {
        val key = PENDING_JOURNAL_PREFIX + accountId.trim()
        val pending = preferences.getLong(key, 0L) + elapsedMinutes.coerceAtLeast(0L)
        // Example with threshold 5: adding 3 and then 3 stores 3, then returns 6 and clears the
        // key. A flush returns whatever is pending, even 0.
        if (!flush && pending < thresholdMinutes.coerceAtLeast(1L)) {
            preferences.edit().putLong(key, pending).apply()
            return 0L
        }

        preferences.edit().remove(key).apply()
        return pending
    }

    @Synchronized
    fun alignToServer(accountId: String, nowEpochMs: Long = System.currentTimeMillis()) {
        preferences.edit().putLong(LAST_TICK_PREFIX + accountId.trim(), nowEpochMs).apply()
    }

    companion object {
        private const val PREFS_NAME = "sysanor_background_clock"
        private const val LAST_TICK_PREFIX = "last_tick_at_"
        private const val PENDING_JOURNAL_PREFIX = "pending_tick_journal_"
        private const val MAX_OFFLINE_MINUTES = 30L * 24L * 60L
    }
}
