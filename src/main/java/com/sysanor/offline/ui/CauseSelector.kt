/*
 * Maps a throwable to its direct cause, or null when it has none.
 */
package com.sysanor.offline.ui

private val CauseSelector: (Throwable) -> Throwable? = { it.cause }
