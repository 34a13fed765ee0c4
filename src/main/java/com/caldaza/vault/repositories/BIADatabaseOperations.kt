/*
 * Lists five database operations as constants, among them clearing notifications and getting
 * unencrypted entries.
 */
package com.caldaza.vault.repositories

enum class BIADatabaseOperations {
    CLEAR_NOTIFICATIONS,
    INSERT,
    DELETE,
    GET_UNENCRYPTED,
    UPDATE
}
