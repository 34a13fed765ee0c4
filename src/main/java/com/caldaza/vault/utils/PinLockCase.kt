/*
 * Lists the PIN flows: creating, resetting, and unlocking the app, including from the background.
 */
package com.caldaza.vault.utils

enum class PinLockCase {
    CREATE_PIN,
    RESET_PIN,
    UNLOCK_APP,
    UNLOCK_APP_BACKGROUND
}
