package com.caldaza.vault.eventClasses

/**
 * Event fired by AppSettingsEngine to inform the app that activity handling is needed
 */
class AShEStarted
