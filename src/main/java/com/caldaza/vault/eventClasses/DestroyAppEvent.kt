package com.caldaza.vault.eventClasses

/**
 * Sent by AppLifecycleHandler when the app is in the foreground when the screen is locked. This
 * ensures the app shuts down immediately no matter where the user is
 */
class DestroyAppEvent
