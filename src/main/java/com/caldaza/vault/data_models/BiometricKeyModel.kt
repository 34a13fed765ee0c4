package com.caldaza.vault.data_models

import javax.crypto.SecretKey

/**
 * Class used to communicate when getting a secret key for biometric authentication
 */
data class BiometricKeyModel(
    var key: SecretKey? = null,
    var exception: BiometricAuthExceptionType? = null
)
