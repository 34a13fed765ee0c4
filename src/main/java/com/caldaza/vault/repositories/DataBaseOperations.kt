/*
 * Names eight database operation kinds, from fetching all rows to getting the last photo.
 */
package com.caldaza.vault.repositories

enum class DataBaseOperations() {
    GET_ALL, INSERT, DELETE, UPDATE, DELETE_ALL_IN_ALBUM, UPDATE_PHOTO_COUNT, GET_EXPIRED, GET_LAST_PHOTO
}
