package com.caldaza.vault.eventClasses

/**
 * Event sent by the Gallery Fragment's onCreateView method and received by ShuttleNotificationService to
 * inflate the appropriate view properties. This ensures nothing is shown until the layout is
 * in place
 */
class BuildExternalImportLayout
