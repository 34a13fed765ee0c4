package com.caldaza.vault.fragments

/**
 * File-private key; a same-named key in another file is a separate constant.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Internal, so any file in this module can read or reset this flag.
 */
internal var COLD_START = false
