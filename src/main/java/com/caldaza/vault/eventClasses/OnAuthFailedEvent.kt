package com.caldaza.vault.eventClasses

/**
 * Communicator to Settings Screen to reset a preference if authentication fails
 */
class OnAuthFailedEvent
