package com.caldaza.vault.eventClasses

/**
 * Posted on a cold launch once a passcode is accepted or set (PasswordFragment, ClickListener,
 * PasswordEditorActionListener); GalleryFolder launches AlbumsFragment.
 */
class LaunchAlbumsFragment
