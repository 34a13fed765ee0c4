package com.caldaza.vault.eventClasses

/**
 * Sent upon purchase for PinLockView to disable purchase button and use fingerprint only and for
 * SettingsActivity to disable fingerprint and alt color purchase settings
 */
class RemovePurchaseButtonEvent
