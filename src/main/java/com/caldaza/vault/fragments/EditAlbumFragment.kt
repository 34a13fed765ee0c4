package com.caldaza.vault.fragments

/**
 * File-private Bundle keys, independent of identically named keys elsewhere.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
