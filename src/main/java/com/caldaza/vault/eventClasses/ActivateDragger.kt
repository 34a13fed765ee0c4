package com.caldaza.vault.eventClasses

/**
 * Sent by MainActivity to activate DraggerService for beginning multi select
 */
class ActivateDragger
