/*
 * Enum with two constants, LOGIN and RESET, carrying no data or behavior.
 */
package com.caldaza.vault.utils

enum class AuthCase
{
    LOGIN,
    RESET
}
