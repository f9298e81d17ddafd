package com.sysanor.offline.sync

// Keeps only positive notification ids when acknowledging notifications.
internal object AcknowledgeNotificationsIdFilter : (Long) -> Boolean {
  /**
   * Zero and negative ids, including Long.MIN_VALUE, return false and are dropped.
   */
  override fun invoke(value: Long): Boolean = value > 0L
}
