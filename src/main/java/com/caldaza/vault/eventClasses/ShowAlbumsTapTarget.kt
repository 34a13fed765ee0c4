package com.caldaza.vault.eventClasses

/**
 * Sent by AlbumFragment to instruct MainActivity to display an introductory TapTargetView to instruct user on the CRUD functionality
 */
class ShowAlbumsTapTarget
