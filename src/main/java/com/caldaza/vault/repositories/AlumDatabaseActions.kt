/*
 * Names the album table actions that DatabaseTask switches on; after an INSERT it may also add an
 * ad entry.
 */
package com.caldaza.vault.repositories

enum class AlumDatabaseActions {
    UPDATE,
    INSERT,
    DELETE,
    UPDATE_ALL,
    GET_BY_ID
}
