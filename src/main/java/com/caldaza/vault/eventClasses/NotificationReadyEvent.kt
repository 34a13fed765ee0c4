package com.caldaza.vault.eventClasses

/**
 * Stands for a notification, numbered notificationNumber, being ready. Not posted or received
 * anywhere.
 */
class NotificationReadyEvent(var notificationNumber: Int)
