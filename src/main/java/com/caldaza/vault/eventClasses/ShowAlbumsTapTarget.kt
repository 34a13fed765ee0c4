package com.caldaza.vault.eventClasses

/**
 * Posted by PasswordFragment and PasscodeTestFragment after the passcode screen is removed;
 * received by AlbumsFragment.
 */
class ShowAlbumsTapTarget
