package com.caldaza.vault.eventClasses

/**
 * Event to flag AlbumsFragment to begin loading after settings logic is done, passing possibly
 * new database until the actual change is reflected by app architecture
 */
class LaunchAlbumsFragment
