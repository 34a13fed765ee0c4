package com.caldaza.vault.eventClasses

/**
 * Stands for a request to shut the app down. Not posted or received anywhere.
 */
class DestroyAppEvent
