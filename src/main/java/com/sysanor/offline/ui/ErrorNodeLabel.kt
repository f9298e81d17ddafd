/*
 * Formats one throwable as "Name: message", or as just the name when the trimmed message is blank.
 */
package com.sysanor.offline.ui

private val ErrorNodeLabel: (Throwable) -> String = { node ->
    val name = node::class.java.simpleName.ifBlank { "Error" }
    val msg = node.message?.trim().orEmpty()
    if (msg.isNotBlank()) "$name: $msg" else name
}
