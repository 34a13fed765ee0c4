package com.caldaza.vault.eventClasses

/**
 * Gravity Toggling
 */
class GravityToggle(val mRegister: Boolean)
