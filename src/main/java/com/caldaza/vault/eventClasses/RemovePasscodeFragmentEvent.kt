package com.caldaza.vault.eventClasses

/**
 * Posted by ExternalImport, BreakInAttempts and AlbumsFragment; PasswordFragment and
 * PasscodeTestFragment remove the passcode screen.
 */
class RemovePasscodeFragmentEvent
