package com.caldaza.vault.eventClasses

/**
 * Posted by AuthManager when auth discovery fails; EnteringActivity shows an error and closes the
 * app.
 */
class OnAuthFailedEvent
