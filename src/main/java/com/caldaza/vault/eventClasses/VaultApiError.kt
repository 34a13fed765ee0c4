package com.caldaza.vault.eventClasses

/**
 * Posted by AuthManager.handleError on a failed token/API call; LoginActivity shows an error and
 * closes.
 */
class VaultApiError
