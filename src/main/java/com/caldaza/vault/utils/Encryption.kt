package com.caldaza.vault.utils

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.caldaza.vault.App
import com.caldaza.vault.R
import com.caldaza.vault.data_models.BiometricAuthExceptionType
import com.caldaza.vault.data_models.BiometricKeyModel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class Encryption(var context: Context) {

    /*
     * Handles all data encryption and decryption
     * */

    val SALT_KEY = "salt"
    val IV_KEY = "iv"
    val VIDEO_IV = "video_iv"
    val ENC_PWD = "ENC_PWD_PLACEHOLDER"
    var encryptionDetails: JSONObject? = null

    var prefsUtil: SharedPreferencesUtil?

    init {
        prefsUtil = SharedPreferencesUtil(context)
    }

    fun generateMainKey(): SecretKeySpec {
        val keyBytes = ByteArray(32)
        val random = SecureRandom()
        random.nextBytes(keyBytes)
        return SecretKeySpec(keyBytes, "AES")
    }

    fun wrapKeyWithBiometricAuthentication(key: SecretKeySpec) {
        //Wraps the key with an RSA key kept in the AndroidKeyStore that requires user authentication

        // Encrypt the key with the public key (wrap it)
        val keyGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"
        )
        val parameterSpec = KeyGenParameterSpec.Builder(
            "vault_first_level_key",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setKeySize(2048) // Set RSA key size to 2048 bits
            setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            setUserAuthenticationRequired(true) // Request user authentication
            setUserAuthenticationValidityDurationSeconds(10) // Set validity duration to 10 seconds
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
        }.build()
        keyGenerator.initialize(parameterSpec)
        val keyPair = keyGenerator.generateKeyPair()

        val publicKey = keyPair.public
        val wrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        wrapCipher.init(Cipher.WRAP_MODE, publicKey)
        val wrappedKey = wrapCipher.wrap(key)

        // Store the wrapped key in shared preferences
        prefsUtil?.writeString(
            context.resources.getString(R.string.biometric_key),
            Base64.encodeToString(wrappedKey, Base64.DEFAULT)
        )
    }

    fun generateStrongAuthKey() {
        // Generate an AES+GCM key in the AndroidKeyStore
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val parameterSpec = KeyGenParameterSpec.Builder(
            "strong_auth_key",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        keyGenerator.init(parameterSpec)
        keyGenerator.generateKey()
    }

    fun getStrongAuthKey(): SecretKey? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        return try {
            keyStore.getKey("strong_auth_key", null) as SecretKey?
        } catch (e: UnrecoverableKeyException) {
            null
        }
    }

    fun getStrongAuthCipher(): Cipher? {
        val strongAuthKey = getStrongAuthKey()
        return strongAuthKey?.let {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.WRAP_MODE, strongAuthKey)
            cipher
        }
    }

    fun wrapKeyWithMasterPassword(
        key: SecretKeySpec,
        masterPassword: String,
        userId: String,
        userEmail: String,
        secretKey: ByteArray? = null
    ) {
        //Encrypts the main key with a key derived from the master password

        // Generate a new salt for the master password key
        val keySalt = ByteArray(16)
        val random = SecureRandom()
        random.nextBytes(keySalt)

        //Saving salt used for master password to shared preferences
        prefsUtil?.writeString(
            context.resources.getString(R.string.mp_key_salt),
            Base64.encodeToString(keySalt, Base64.DEFAULT)
        )

        val result = deriveKeyFromMasterPassword(
            masterPassword,
            userId,
            userEmail,
            true,
            secretKey
        )

        // initialise cipher
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, result.first)

        // Wrap the main key by encrypting using the derived key
        val wrappedKey = cipher.doFinal(key.encoded)

        //Saving master password iv to shared preferences
        prefsUtil?.writeString(
            context.resources.getString(
                R.string.mp_key_iv
            ),
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        )

        //Saving encrypted main key to shared preferences
        prefsUtil?.writeString(
            context.resources.getString(R.string.password_key),
            Base64.encodeToString(wrappedKey, Base64.DEFAULT)
        )
    }

    fun getMainKeyBiometrically(): BiometricKeyModel {
/*
 * returns main key to be used for encryption - MUST NOT BE STORED IN MEMORY
 * */
        // Get the encrypted secret key from shared preferences
        val encryptedSecretKey = prefsUtil?.readString(
            context.resources.getString(R.string.biometric_key), ""
        )

        // Get the secret key alias used for wrapping the secret key
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        val privateKey = try {
            keyStore.getKey("vault_first_level_key", null) as PrivateKey?
        } catch (e: UnrecoverableKeyException) {
            return BiometricKeyModel(
                null,
                BiometricAuthExceptionType.UNRECOVERABLE_KEY_EXCEPTION
            )
        }

        if (privateKey != null) {
            // Create a cipher instance for wrapping/unwrapping with the alias key.
            val unwrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            // Unwrap the secret key from the encrypted secret key.
            // Requires user authentication
            return try {
                unwrapCipher.init(Cipher.UNWRAP_MODE, privateKey)
                BiometricKeyModel(
                    unwrapCipher.unwrap(
                        Base64.decode(
                            encryptedSecretKey,
                            Base64.DEFAULT
                        ), "AES", Cipher.SECRET_KEY
                    ) as SecretKey,
                    null
                )
            } catch (e: InvalidKeyException) {
                BiometricKeyModel(null, BiometricAuthExceptionType.INVALID_KEY_EXCEPTION)
            }
        }

        return BiometricKeyModel(null, null)
    }

    fun getMainKeyMasterPassword(
        masterPassword: String,
        userId: String,
        userEmail: String,
        resettingMP: Boolean = false
    ): Pair<SecretKey, ByteArray?>? {
        val result = deriveKeyFromMasterPassword(
            masterPassword,
            userId,
            userEmail,
            resettingMP = resettingMP
        )

        //If incorrect password return null (Wrong password)
        if (result.first == null && result.second == null) {
            return null
        }

        // initialize cipher
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            result.first,
            GCMParameterSpec(
                128, Base64.decode(
                    prefsUtil?.readString(
                        context.resources.getString(R.string.mp_key_iv),
                        ""
                    ), Base64.NO_WRAP
                )
            )
        )

        try {
            //Unwrap (decrypt) main key
            val ciphertext = cipher.doFinal(
                Base64.decode(
                    prefsUtil?.readString(
                        context.resources.getString(
                            R.string.password_key
                        ), ""
                    ), Base64.DEFAULT
                )
            )
            val mainKey = SecretKeySpec(ciphertext, "AES")
            return Pair(mainKey, result.second)
        } catch (e: Exception) {
            return null
        }
    }

    private fun deriveKeyFromMasterPassword(
        masterPassword: String,
        firebaseId: String,
        currentEmail: String,
        wrappingMainKey: Boolean = false,
        sK: ByteArray? = null,
        resettingMP: Boolean = false
    ): Pair<SecretKeySpec?, ByteArray?> {
        //Internally used function

        //Get the stored master password salt
        val mpKeySalt = Base64.decode(
            prefsUtil?.readString(context.resources.getString(R.string.mp_key_salt), ""),
            Base64.DEFAULT
        )

        /*
         * Amount of iterations to run through
         * */
        val iterations = 100000

        /*The amount of bits 8Bits = 1Byte*/
        val keyLength = 256 // this is 256 bits

        /*
         * Trim and normalize results are not used; the password is used as entered
         * */
        masterPassword.trim()
        Normalizer.normalize(masterPassword, Normalizer.Form.NFKD)

        //Derive the PBKDF2 salt from the stored salt and the user email using HKDF
        val hkdf = HKDF()
        val hkdfBytes = hkdf.execute(
            mpKeySalt,
            currentEmail.toByteArray(),
            null,
            32
        )

        /*
         * create a key spec to be used during key generation
     *   -master password entered
      *  -salt derived from the stored salt and the user email
      *  -iterations to loop through
      *  -resulting bits - 256
      * */
        val passwordChars: CharArray = masterPassword.toCharArray()
        val ksp = PBEKeySpec(
            passwordChars,
            hkdfBytes,
            iterations,
            keyLength
        )
        /**
         * A key factory for PBKDF2 with HmacSHA1
         */
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val masterPwdKey = skf.generateSecret(ksp).encoded
        val secretKeySpec = SecretKeySpec(masterPwdKey, "AES")
        val secretKey: ByteArray? = if (wrappingMainKey) {
            //Create a new secret key or retrieve current one
            generateSecretKey(secretKeySpec, sK)
        } else {
            getSecretKey(secretKeySpec)
        }

        if (secretKey == null) {
            return Pair(null, null)
        } else {
            //Expands the secret key with the user id using HKDF
            val hkdf = HKDF()
            val hkdfSecretKey = hkdf.execute(
                secretKey,
                firebaseId.toByteArray(),
                null,
                ksp.keyLength // expand the key to desired length
            )

            /*
             * Xor the master password derived key with the expanded secret key
         * */
            for (i in 0 until masterPwdKey.size) {
                masterPwdKey[i] = (hkdfSecretKey[i].toInt() xor masterPwdKey[i].toInt()).toByte()
            }

            val newSecretKeySpec = SecretKeySpec(masterPwdKey, "AES")

            return Pair(newSecretKeySpec, if (resettingMP) secretKey else null)
        }
    }

    private fun generateSecretKey(
        halfKey: SecretKeySpec,
        sK: ByteArray? = null
    ): ByteArray {
        /*
         * Encrypts the given or a new random secret key with halfKey and stores it with its IV
        * */
        val keyBytes = ByteArray(32)
        sK ?: SecureRandom().nextBytes(keyBytes)

        // initialise cipher
        val k = sK ?: keyBytes
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, halfKey)

        // encrypted secret key to base64 string
        val encryptedSecretKey =
            Base64.encodeToString(
                cipher.doFinal(k),
                Base64.NO_WRAP
            )

        prefsUtil?.writeString(
            context.resources.getString(
                R.string.secret_key
            ), encryptedSecretKey
        )

        val sKIV = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        prefsUtil?.writeString(
            context.resources.getString(R.string.s_key_iv), sKIV
        )
        return k
    }

    private fun getSecretKey(
        key: SecretKeySpec
    ): ByteArray? {
        //Internally used to get a secret key stored in shared preferences
        val encryptedSecretKey = prefsUtil?.readString(
            context.resources.getString(R.string.secret_key), ""
        )
        val ESK = Base64.decode(encryptedSecretKey, Base64.NO_WRAP)

        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")

        val sKIV = prefsUtil?.readString(
            context.resources.getString(R.string.s_key_iv), ""
        )

        cipher.init(
            Cipher.DECRYPT_MODE, key, GCMParameterSpec(
                128,
                Base64.decode(sKIV, Base64.NO_WRAP)
            )
        )

        try {
            return cipher.doFinal(ESK)
        } catch (e: Exception) {
            return null
        }
    }

    private fun readSalt(): ByteArray? {
        //Get stored salt from preferences
        val returnedSalt: String? = prefsUtil?.readString(SALT_KEY, "")
        return if (returnedSalt == "") {
            //   Salt cannot be found
            null
        } else {
            Base64.decode(returnedSalt, Base64.DEFAULT)
        }
    }

    private fun readIV(): IvParameterSpec? {
        //Get stored IV from preferences
        val returndIV: String? = prefsUtil?.readString(IV_KEY, "")
        return if (returndIV == "") {
            //   IV cannot be found
            null
        } else {
            IvParameterSpec(Base64.decode(returndIV, Base64.DEFAULT))
        }
    }

    private fun writeEncryptionDetails(salt: ByteArray, iv: ByteArray) {
        //Store salt in preferences
        prefsUtil?.writeString(
            SALT_KEY,
            Base64.encodeToString(salt, Base64.DEFAULT)
        )

        //Store IV in preferences
        prefsUtil?.writeString(
            IV_KEY,
            Base64.encodeToString(iv, Base64.DEFAULT)
        )
    }

    fun generateEncryptionDetails() {
        //Generating encryption details

        //Generating salt key
        //Creating a salt for hashing purposes
        val newSalt = ByteArray(256)
        val random = SecureRandom()
        random.nextBytes(newSalt)

        //Generating intialisation vector
        val newIV = ByteArray(16)
        val newRandom = SecureRandom()
        newRandom.nextBytes(newIV)

        //Writing encryption details to preferences
        writeEncryptionDetails(newSalt, newIV)
    }

    private fun generateKey(): SecretKeySpec {
        //PBKDF2 key from ENC_PWD and the stored salt
        val passwordChars: CharArray = ENC_PWD.toCharArray()
        val ksp = PBEKeySpec(
            passwordChars,
            readSalt(),
            1324,
            128
        )
        /**
         * A key factory that generates a secret key based on the spec.
         */
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val seed = skf.generateSecret(ksp).encoded
        //Generated key using password and salt key
        return SecretKeySpec(seed, "AES")
    }

    fun hashPin(pin: String): String {
        /*
        * Hashes the pin with PBKDF2 using a stored salt
        * */

        //Get stored salt from preferences
        var pinSalt = prefsUtil?.readString(context.resources.getString(R.string.pin_salt), "")
        if (pinSalt == "") {
            //If salt was not found/first use
            val newSalt = ByteArray(16)
            val random = SecureRandom()
            random.nextBytes(newSalt)
            pinSalt = Base64.encodeToString(newSalt, Base64.NO_WRAP)
            //Store salt
            prefsUtil?.writeString(context.resources.getString(R.string.pin_salt), pinSalt)
        }
        val pinCharPassword: CharArray = pin.toCharArray()
        val ksp = PBEKeySpec(
            pinCharPassword,
            Base64.decode(pinSalt, Base64.DEFAULT),
            10000,
            128
        )
        /**
         * A key factory that generates a secret key based on the spec.
         */
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val pinHash = skf.generateSecret(ksp).encoded
        //Generated key using password and salt key
        return Base64.encodeToString(pinHash, Base64.NO_WRAP)
    }

    fun enctyptData(data: String, ivKey: String): String {
        val key = getStrongAuthKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encryptedData = cipher.doFinal(data.toByteArray())
        prefsUtil?.writeString(ivKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        return Base64.encodeToString(encryptedData, Base64.DEFAULT)
    }

    fun decryptData(data: String, ivKey: String): String {
        val key = getStrongAuthKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = prefsUtil?.readString(ivKey, "")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
        )
        val encryptedBytes = Base64.decode(data, Base64.DEFAULT)
        return String(cipher.doFinal(encryptedBytes))
    }

    fun enctyptThumbnail(bytes: ByteArray, iv: ByteArray, encFile: File) {
        val cipher = getEncCypher(iv)
        val encryptedThumbnail = cipher.doFinal(bytes)
        encFile.writeBytes(encryptedThumbnail)
    }

    fun encryptImage(
        bytes: ByteArray,
        iv: ByteArray,
        encFile: File
    ) {
        val inputStream: InputStream = ByteArrayInputStream(bytes)
        val outputStream = FileOutputStream(encFile)
        val cipher = getEncCypher(iv)
        val cipherOutputStream = CipherOutputStream(outputStream, cipher)
        val buffer = ByteArray(10240)
        inputStream.use { input ->
            cipherOutputStream.use { output ->
                while (true) {
                    val readCount = input.read(buffer)
                    if (readCount <= 0) break
                    output.write(buffer, 0, readCount)
                }
                output.flush()
            }
        }
    }

    fun decryptImage(encFile: File, iv: ByteArray, imageFile: File) {
        val encFileIn = encFile.inputStream()
        val decOut = imageFile.outputStream()

        val cipher = getDecCypher(iv)

        val cipherStream = CipherInputStream(encFileIn, cipher)
        val buffer = ByteArray(10240)
        cipherStream.use { input ->
            decOut.use { output ->
                while (true) {
                    val readCount = input.read(buffer)
                    if (readCount <= 0) break
                    output.write(buffer, 0, readCount)
                }
                output.flush()
            }
        }
    }

    fun encryptImage(imageFile: File, iv: ByteArray, encFile: File) {
        val imageIn = imageFile.inputStream()
        val encOut = encFile.outputStream()

        val cipher = getEncCypher(iv)

        val cipherStream = CipherOutputStream(encOut, cipher)
        val buffer = ByteArray(10240)
        imageIn.use { input ->
            cipherStream.use { output ->
                while (true) {
                    val readCount = input.read(buffer)
                    if (readCount <= 0) break
                    output.write(buffer, 0, readCount)
                }
                output.flush()
            }
        }
    }

    fun getEncCypher(iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(App.constant, "AES"),
            IvParameterSpec(iv)
        )
        return cipher
    }

    fun getDecCypher(iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(App.constant, "AES"),
            IvParameterSpec(iv)
        )
        return cipher
    }

    fun decryptImageUsingFile(encImageFile: File, cipher: Cipher, decFile: File) {
        val encFileIn = encImageFile.inputStream()
        val decOut = decFile.outputStream()

        val cipherStream = CipherInputStream(encFileIn, cipher)
        val buffer = ByteArray(10240)
        cipherStream.use { input ->
            decOut.use { output ->
                while (true) {
                    val readCount = input.read(buffer)
                    if (readCount <= 0) break
                    output.write(buffer, 0, readCount)
                }
                output.flush()
            }
        }
    }

    fun decryptImage(encImageFile: File, iv: ByteArray): ByteArray {
        val cipher = getDecCypher(iv)
        return cipher.doFinal(encImageFile.readBytes())
    }

    fun detailsGenerated(): Boolean {
        return !(prefsUtil?.readString(SALT_KEY, "") == ""
                || prefsUtil?.readString(IV_KEY, "") == "")
    }

    inner class HKDF {
        /**
         * HKDF using HmacSHA256. This object can be used over and over to
         * perform key derivation.
         */
        private val hasher: Mac = Mac.getInstance("HmacSHA256")

        fun execute(
            salt: ByteArray,
            keyMaterial: ByteArray,
            info: ByteArray?,
            outLen: Int
        ): ByteArray {
            return expand(SecretKeySpec(extract(SecretKeySpec(salt, "HmacSHA256"), keyMaterial), "HmacSHA256"), info, outLen)
        }

        private fun extract(prk: SecretKeySpec, inputKeyMaterial: ByteArray): ByteArray {
            hasher.init(prk)

            return hasher.doFinal(inputKeyMaterial)
        }

        private fun expand(
            srcPrk: SecretKeySpec,
            processedInfo: ByteArray?,
            size: Int
        ): ByteArray {
            hasher.init(srcPrk)
            if (size == 0) {
                return byteArrayOf()
            }
            // Missing info is treated as empty
            val info = processedInfo ?: byteArrayOf()

            /* The output buffer T. */
            var t = byteArrayOf()

            val iterations = Math.ceil(size.toDouble() / hasher.macLength.toDouble()).toInt()
            if (iterations > 255) {
                return byteArrayOf()
            }

            val out = ByteBuffer.allocate(size)
            var remaining = size.toDouble()

            for (i in 0..iterations) {

                // Feed the previous output to hasher.

                hasher.update(t)

                // Feed optional info.

                hasher.update(info)

                // Feed sequence value into hasher.

                hasher.update((i + 1).toByte())

                // Perform the hash for the current block.

                t = hasher.doFinal()
                val bytesToWrite = Math.min(remaining, t.size.toDouble()).toInt()

                out.put(t, 0, bytesToWrite)

                remaining -= bytesToWrite.toDouble()
            }

            return out.array()
        }
    }
}
