package com.caldaza.vault.eventClasses

/**
 * Sent by AppLifecycleHandler on app wakeup so unauthenticated users can't log back in and abort
 * compression jobs
 */
class RemoveNotificationEvent
