package com.caldaza.vault.data_models

/**
 * Class used in the BiometricKey model to represent exceptions
 */
enum class BiometricAuthExceptionType {
    /**
     * Values carried in BiometricKeyModel.exception when no key is returned.
     */
    INVALID_KEY_EXCEPTION,
    UNRECOVERABLE_KEY_EXCEPTION
}
