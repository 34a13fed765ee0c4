package com.caldaza.vault.utils

/**
 * Status of the Pro features.
 */
enum class ProFeaturesStatus {
    /**
     * The user is in the trial period.
     */
    IN_TRIAL,

    /**
     * The trial has expired, but Pro features have not yet been purchased.
     */
    TRIAL_EXPIRED,

    /**
     * The user owns the Pro features.
     */
    OWNED
}
