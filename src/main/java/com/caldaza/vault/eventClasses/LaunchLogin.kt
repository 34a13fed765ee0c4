package com.caldaza.vault.eventClasses

/**
 * Gets passed to the LoginActivity when user taps on a FreelyScroller
 */
class LaunchLogin
