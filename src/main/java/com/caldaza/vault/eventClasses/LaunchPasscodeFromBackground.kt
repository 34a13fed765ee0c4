package com.caldaza.vault.eventClasses

/**
 * Sent by AppLifecycleHandler to utilize PinLockRoutinePass to call onPause instead of onPinPass,
 * ensuring create() never gets called after onResume()
 */
class LaunchPasscodeFromBackground
