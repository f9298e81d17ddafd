/*
 * Looks up Android string resources via the application context, which outlives any Activity
 * passed in.
 */
package com.sysanor.offline.core

import android.content.Context

class AndroidStringResolver(context: Context) {
    private val applicationContext = context.applicationContext

    fun get(
        resourceId: Int,
        vararg arguments: Any,
    ): String {
        // Without arguments no formatting is applied.
        return if (arguments.isEmpty()) {
            applicationContext.getString(resourceId)
        } else {
            applicationContext.getString(resourceId, *arguments)
        }
    }
}
