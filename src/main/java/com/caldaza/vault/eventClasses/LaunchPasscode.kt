package com.caldaza.vault.eventClasses

import com.caldaza.vault.utils.PinLockCase

/**
 * Posted by AuthManager; EnteringActivity and LoginActivity open GalleryFolder with mUseCase as
 * "passCodeUseCase".
 *
 * @property mUseCase the PinLockCase the passcode fragment is launched with.
 */
class LaunchPasscode(var mUseCase: PinLockCase = PinLockCase.UNLOCK_APP)
