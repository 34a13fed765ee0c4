package com.caldaza.vault.eventClasses

/**
 * Passed to CancelIntentReceiver, showing user a button to abort compression engine because its ready
 */
class NotificationReadyEvent(var notificationNumber: Int)
