package com.caldaza.vault.eventClasses

/**
 * Posted by BreakInAttempts.removeStatusBarNotification; GalleryFolder, PasswordFragment and
 * PasscodeTestFragment cancel the break-in notification.
 */
class RemoveNotificationEvent
