package com.f5.versafe

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyProperties
import com.f5.versafe.Algorithm.AES
import com.f5.versafe.Algorithm.RC4
import java.io.IOException
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Calendar
import java.util.UUID
import java.util.regex.Pattern
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

private const val KEY_STORE: String = "AndroidKeyStore"
private const val MAGIC_DELIMITER: String = "Avzk+#|"
private const val TAG_NAME: String = "SecureStorage"

/**
 * Stores an encrypted String in a file and the data needed to decrypt it in [Settings]. From Android M onwards the
 * String is encrypted via AES, and the AES key is encrypted via RSA with a key pair kept inside [AndroidKeyStore].
 * Before Android M the String is encrypted via RC4 symmetric ciphering algorithm.
 *
 * @param context - the [Context] used for file and [Settings] access
 * @param string - the String to be stored
 * @param alias - an alias that identifies the keys inside [AndroidKeyStore]
 * @return true once stored; false if storing failed on Android M or later
 */
internal fun storeString(context: Context, string: String, alias: String): Boolean {
    // The alias entry is overwritten below, so the old file would otherwise stay on disk with
    // nothing pointing to it. It is deleted even if the new store then fails.
    deleteOldStorageFile(context, alias)

    // On M and later any error gives false. The legacy path is not wrapped, so its exceptions
    // reach the caller.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        try {
            _storeString(context, string, alias)
            true
        } catch (exc: Exception) {
            false
        }
    } else {
        storeStringLegacy(context, string, alias)
    }
}

/**
 * The actual string save operation for [AndroidKeyStore].
 * Using RSA asymmetric ciphering algorithm for the protection key inside [AndroidKeyStore] and AES symmetric
 * ciphering for the actual String.
 */
private fun _storeString(context: Context, string: String, alias: String) {
    val key = generateKey(AES)
    // This hex String is the AES key input and is also the plaintext that RSA protects, so reading
    // must turn the RSA output back into this same hex form.
    val keyValue = key.encoded.hex()
    // Store the actual String encrypted through AES
    val encryptedString = string.encrypt(keyValue, AES)
    // Encrypt AES protection key via RSA
    val encryptedKey = (keyValue.encrypt(getPublicKey(context, alias)))
    // Generating file name
    val fileNameKey = UUID.randomUUID().toString()

    val fileValue = fileNameKey + MAGIC_DELIMITER + encryptedKey

    // The entry is committed before the file is written. If writing fails, the entry names a file
    // that does not exist, reading yields null and storeString returns false.
    Settings(context).apply {
        // Store the file name and the RSA encrypted AES key under the "alias" entry of SharedPreferences
        this.set(alias, fileValue)
        // Store the creation time in seconds
        this.set("${alias}_timestamp", System.currentTimeMillis() / 1000L)
    }
    // Write the actual String value encrypted via AES to the file fileNameKey
    writeToFile(context, fileNameKey, encryptedString)
}

/**
 * Generate symmetric key based on RC4 algorithm, encrypt the String with it and store it in a file.
 * The file name and the key, with its last byte replaced, are stored in [Settings].
 */
internal fun storeStringLegacy(context: Context, str: String, alias: String): Boolean {
    val key = generateKey(RC4) as SecretKeySpec
    val rc4KeyByte = key.encoded
    // The real last byte is kept only long enough to make sure the stored key differs from it.
    val keyArrayOriginLastValue = rc4KeyByte[rc4KeyByte.count() - 1]
    // Replace the last byte of the stored key with a different random value; reading tries every value
    var number: Byte
    do {
        // toByte keeps the low 8 bits, so 200 becomes -56 and 256 becomes 0.
        number = getRandomNumberInRange(0, 256).toByte()
    } while (keyArrayOriginLastValue == number)
    rc4KeyByte[rc4KeyByte.count() - 1] = number
    // Prepend the delimiter to the String so that a successful decryption can be recognized
    val strToBeEncrypted: String = MAGIC_DELIMITER + str
    // Encrypt the actual String through RC4 with the unmodified key
    val encryptedString = strToBeEncrypted.encrypt(key, RC4)
    // Generate unique file name
    val fileNameKey: String = UUID.randomUUID().toString()
    // Write the actual String value encrypted via RC4 to the file fileNameKey
    writeToFile(context, fileNameKey, encryptedString)
    // Same entry layout as the M path, but the key part is the hex of the altered key, not the key
    // used to encrypt.
    val fileValue = fileNameKey + MAGIC_DELIMITER + rc4KeyByte.hex()
    val settings = Settings(context)
    // Store the file name and the modified encryption key inside SharedPreferences under "alias" entry
    settings.set(alias, fileValue)
    // Persist the key creation time in shared preferences
    settings.set(String.format("%s_timestamp", alias), System.currentTimeMillis() / 1000L)

    // Always true. Failures surface as exceptions instead.
    return true
}

/**
 * Extracts and decrypts a String previously saved with ::storeString.
 *
 * @param context: see ::storeString()
 * @param alias: see ::storeString()
 * @return the stored String, or null if none is saved for the specified alias or an exception occurs in the process
 */
internal fun getString(context: Context, alias: String): String? {
    // Below M, only an IOException from reading the file becomes null. Other exceptions propagate.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        try {
            _getString(context, alias)
        } catch (exc: Exception) {
            null
        }
    } else {
        getStringLegacy(context, alias)
    }
}

/**
 * If any, delete the old file for the {@param alias} storage key
 */
internal fun deleteOldStorageFile(context: Context, alias: String) {
    val currentValues = Settings(context).getString(alias)
    if (currentValues.isEmpty()) {
        return
    }
    // dropLastWhile removes trailing empty pieces, so "name<delimiter>" gives one piece and is
    // skipped below.
    val values = currentValues.split(Regex(Pattern.quote(MAGIC_DELIMITER))).dropLastWhile { it.isEmpty() }.toTypedArray()
    // With fewer than two pieces, the entry is treated as malformed and no file is deleted.
    if (values.count() < 2) {
        return
    }
    val fileName = values[0]
    context.deleteFile(fileName)
}

/**
 * The actual String get operation for [AndroidKeyStore].
 */
private fun _getString(context: Context, alias: String): String? {
    var retVal: String? = null
    // Get the RSA private key for the specified alias
    getPrivateKey(alias)?.let { rsaSecretKey ->
        // Get the entry from settings
        val currentValues = Settings(context).getString(alias)
        // No values are saved for the specified alias yet
        if (currentValues.isEmpty()) {
            retVal = null
        } else {
            val values =
                currentValues.split(Regex(Pattern.quote(MAGIC_DELIMITER))).dropLastWhile { it.isEmpty() }.toTypedArray()
            // A least one of the parameters needed to perform decryption for the specified alias are not set
            if (values.count() < 2) {
                // Non-local return from the inline let, so it leaves _getString directly.
                return null
            }
            val encryptedKeyValue = values[1]
            val fileName = values[0]
            // Get the AES key for the actual String decryption
            // Decrypt the actual String with the AES key
            retVal = encryptedKeyValue.decrypt(rsaSecretKey).let { aesKey ->
                // Read the AES encrypted String from the file
                val encryptedValue = readFileContent(context, fileName)
                try {
                    encryptedValue.decrypt(aesKey, AES).toString(Charsets.UTF_8)
                } catch (exc: Exception) {
                    null
                }
            }
        }
    }

    return retVal
}

/**
 * The actual String get operation for savings done before Android M
 */
private fun getStringLegacy(context: Context, alias: String): String? {
    // Get the saved file name and the encryption key for decrypting the actual String for the specified alias
    return Settings(context).run {
        // Get the entry from settings
        val currentValues = this.getString(alias)
        if (currentValues.isEmpty()) {
            return null
        }
        val values =
            currentValues.split(Regex(Pattern.quote(MAGIC_DELIMITER))).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (values.count() < 2) {
            return null
        }

        val encryptionKey = values[1]
        val filePath = values[0]

        // Get the encrypted String from the file
        val encryptedString = try {
            // Only IOException is mapped to null here.
            readFileContent(context, filePath)
        } catch (exc: IOException) {
            return null
        }
        // Decode the RC4 encryption key, whose last byte has been replaced
        var key = getBytesFromHexString(encryptionKey)
        // Try every value of the last key byte until the delimiter shows up in the decrypted String
        var resultString: String? = null
        // Each Int is cut to a byte, so the 513 iterations repeat values. For example, -256, 0 and
        // 256 all become 0. Every one of the 256 byte values is tried. If none yields the
        // delimiter, the result is null.
        for (index in -256..256) {
            key[key.count() - 1] = index.toByte()
            val secretKey = key.secretKey(RC4)
            val decryptedValue: String =
                encryptedString.decrypt(secretKey, RC4).toString(Charsets.UTF_8)
            if (decryptedValue.contains(MAGIC_DELIMITER)) {
                // replace removes every occurrence, including any that were part of the stored
                // String itself.
                resultString = decryptedValue.replace(MAGIC_DELIMITER, "")
                break
            }
        }

        resultString
    }
}

/**
 * Return the public key stored for the alias in [AndroidKeyStore], creating an RSA asymmetric [KeyPair] first if
 * none exists yet.
 */
@SuppressLint("InlinedApi")
private fun getPublicKey(
    context: Context,
    alias: String
): PublicKey {
    var publicKey: PublicKey

    // load(null) must run before the AndroidKeyStore can be queried.
    val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }

    // An existing pair is reused, so keys encrypted earlier stay readable with the matching
    // private key.
    if (keyStore.containsAlias(alias)) {
        publicKey = keyStore.getCertificate(alias).publicKey
    } else {
        val keyPairGenerator: KeyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            KEY_STORE
        )

        val startDate: Calendar = Calendar.getInstance()
        val endDate: Calendar = Calendar.getInstance()
        // Validity period
        endDate.add(Calendar.YEAR, 10)

        // KeyProperties is API 23. This function is reached only from the M branch, hence the
        // InlinedApi suppression.
        val builder: KeyPairGeneratorSpec.Builder =
            KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(X500Principal("CN=${alias}"))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(startDate.time)
                .setEndDate(endDate.time)
        keyPairGenerator.initialize(builder.build())

        // The pair is created inside AndroidKeyStore under the alias, which is where getPrivateKey
        // later finds it.
        val keyPair: KeyPair = keyPairGenerator.generateKeyPair()
        publicKey = keyPair.public
    }

    return publicKey
}

/**
 * Get the private key from [KeyStore], or null if the alias holds none.
 */
@Throws(exceptionClasses = [KeyStoreException::class, IOException::class, CertificateException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class])
private fun getPrivateKey(
    alias: String
): PrivateKey? {
    val keyStore = KeyStore.getInstance(KEY_STORE)
    keyStore.load(null)
    val entry = keyStore.getKey(alias, null)
    // Null when the alias is absent or holds something other than a private key.
    return entry as? PrivateKey
}
