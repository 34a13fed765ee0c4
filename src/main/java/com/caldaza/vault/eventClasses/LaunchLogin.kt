package com.caldaza.vault.eventClasses

/**
 * Posted by AuthManager once auth discovery succeeds; EnteringActivity opens LoginActivity.
 */
class LaunchLogin
