package com.caldaza.vault.eventClasses

/**
 * Passed to ShuttleNotificationService to start up and build notifications for non-compression
 * engines
 */
class LoadBiaNotiEvent
