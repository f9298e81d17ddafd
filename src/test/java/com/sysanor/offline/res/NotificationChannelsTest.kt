/*
 * Calls SysanorNotificationCenter.ensureChannels once, then reads the result back from
 * NotificationManager. The checks cover exactly three channels under fixed ids, their names and
 * descriptions from string resources, their raw sound resources, alarm usage on the lifecycle
 * channel and default importance on the server channel.
 */
package com.sysanor.offline.res

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sysanor.offline.R
import com.sysanor.offline.notifications.SysanorNotificationCenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationChannelsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun ensureChannelsCreatesTheThreeChannelsWithTheirTextsAndSounds() {
        SysanorNotificationCenter.ensureChannels(context)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val needs = manager.getNotificationChannel("sysanor_vpet_calls_v2")
        val lifecycle = manager.getNotificationChannel("sysanor_lifecycle_v1")
        val server = manager.getNotificationChannel("sysanor_server")
        // Exactly three, so no other channel may be created alongside these.
        assertEquals(3, manager.notificationChannels.size)
        assertEquals(context.getString(R.string.notification_channel_needs_name), needs.name)
        assertEquals(context.getString(R.string.notification_channel_lifecycle_description), lifecycle.description)
        assertEquals(context.getString(R.string.notification_channel_server_name), server.name)
        // The sound URI ends in the raw resource's numeric id, which the loop below relies on.
        assertEquals(Uri.parse("android.resource://com.sysanor.offline/${R.raw.vpet_call}"), needs.sound)
        assertEquals(Uri.parse("android.resource://com.sysanor.offline/${R.raw.vpet_lifecycle}"), lifecycle.sound)
        assertEquals(AudioAttributes.USAGE_ALARM, lifecycle.audioAttributes.usage)
        // Each sound the channels name is a WAV tone in the app's resources.
        for (sound in listOf(needs.sound, lifecycle.sound)) {
            // Parses that last path segment back to a resource id and reads the first four bytes,
            // since a WAV file starts with RIFF.
            val header = context.resources.openRawResource(sound.lastPathSegment!!.toInt()).use { it.readNBytes(4) }
            assertEquals("RIFF", String(header))
        }
        // No sound is checked for the server channel, only its importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, server.importance)
    }
}
