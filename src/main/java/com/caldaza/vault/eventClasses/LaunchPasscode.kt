package com.caldaza.vault.eventClasses

import com.caldaza.vault.utils.PinLockCase

/**
 * Gets passed to the FreeDialogActivity to launch the passcode fragment
 *
 * @property mUseCase indicates use case for this fragment launch. Configuration changes or
 * background resuming cases are handled by onBindComplete in PasscodeFragment and don't need to be
 * addressed here
 *
 */
class LaunchPasscode(var mUseCase: PinLockCase = PinLockCase.UNLOCK_APP)
