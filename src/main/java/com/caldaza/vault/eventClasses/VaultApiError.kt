package com.caldaza.vault.eventClasses

/**
 * Sent by our encryption engine in case of an outright error so the app can abort that function
 */
class VaultApiError
