package com.caldaza.vault.eventClasses

/**
 * Event fired by AppSettingsEngine to inform the app that activity handling isn't needed anymore
 */
class AShEEnded
