package com.caldaza.vault.eventClasses

/**
 * Received by ShroomReceiver to inform the app the multi select operation is over/not proceeding
 * and to reset recyclerview drag responses on OS api 23/24+
 */
class ReleaseRecyclerViewEvent
