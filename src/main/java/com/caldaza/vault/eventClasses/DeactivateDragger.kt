package com.caldaza.vault.eventClasses

/**
 * Sent by MainActivity to deactivate DraggerService upon cancelling the multi select dialog
 *
 * Fires alongside ReleaseRecyclerViewEvent
 */
class DeactivateDragger
