package com.caldaza.vault.eventClasses

/**
 * Posted by PasswordFragment after unlocking; BreakInAttempts lets its list decrypt its photos.
 */
class LoadBiaNotiEvent
