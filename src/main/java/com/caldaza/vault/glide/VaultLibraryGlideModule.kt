/*
 * Glide library module that keeps Glide's default setup, since it overrides nothing.
 */
package com.caldaza.vault.glide

import com.bumptech.glide.module.LibraryGlideModule

class VaultLibraryGlideModule : LibraryGlideModule()
