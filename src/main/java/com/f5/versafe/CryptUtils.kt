/*
 * Encrypts and decrypts strings with AES, RC4 or RSA, and carries results as hex text. Symmetric
 * keys come either from a SHA-256 digest of a passphrase (secretKey) or from a KeyGenerator. The
 * Algorithm enum supplies both the key algorithm (its name) and the Cipher transformation (its
 * value). The AES path writes a random IV ahead of the ciphertext, and decrypt reads it back from
 * there. encryptRSA and decryptRSA split data into modulus-sized blocks so that strings longer
 * than one RSA block can pass.
 */
package com.f5.versafe

import android.annotation.SuppressLint
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Each AES call draws a fresh 16-byte IV, so encrypting the same text twice gives different
 * output. The IV's hex comes before the ciphertext's hex so that decrypt can split it off. RC4
 * takes no IV and returns only the ciphertext.
 */
@SuppressLint("TrulyRandom")
fun String.encrypt(key: SecretKeySpec, algorithm: Algorithm): String {
    with(Cipher.getInstance(algorithm.value)) {
        return when (algorithm) {
            Algorithm.AES -> {
                val iv = ByteArray(16)
                SecureRandom().nextBytes(iv)
                init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
                val encB = doFinal(this@encrypt.toByteArray())
                iv.hex() + encB.hex()
            }
            Algorithm.RC4 -> {
                init(Cipher.ENCRYPT_MODE, key)
                doFinal(this@encrypt.toByteArray()).hex()
            }
        }
    }
}

/**
 * The key comes from hashing the string with secretKey, so the same passphrase always yields the
 * same key. The cast holds because secretKey builds a SecretKeySpec.
 */
fun String.encrypt(key: String, algorithm: Algorithm): String {
    val k = key.secretKey(algorithm)
    return this.encrypt(k as SecretKeySpec, algorithm)
}

/**
 * Returns raw bytes rather than a String, so the caller chooses how to decode them.
 */
@SuppressLint("Unused")
fun String.decrypt(key: SecretKeySpec, algorithm: Algorithm): ByteArray {
    return when (algorithm) {
        Algorithm.AES -> {
            // First 16 bytes are the IV, the rest is the cipher text
            val encB = hex2bin(this)
            val iv = encB.copyOfRange(0, 16)
            val enc = encB.copyOfRange(16, encB.size)
            with(Cipher.getInstance(algorithm.value)) {
                init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
                doFinal(enc)
            }
        }
        Algorithm.RC4 -> {
            with(Cipher.getInstance(algorithm.value)) {
                init(Cipher.DECRYPT_MODE, key)
                doFinal(hex2bin(this@decrypt))
            }
        }
    }
}

@SuppressLint("Unused")
fun String.decrypt(key: String, algorithm: Algorithm): ByteArray {
    val k = key.secretKey(algorithm)
    return this.decrypt(k as SecretKeySpec, algorithm)
}

fun String.encryptRSA(key: RSAPublicKey): String {
    val bytes = this.toByteArray(charset("UTF-8"))

    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    val len = bytes.size
    // PKCS#1 padding takes 11 bytes of every block
    val maxLen = key.modulus.bitLength() / 8 - 11

    val sb = StringBuilder()
    var pos = 0
    while (pos < len) {
        // For a 2048-bit key, maxLen is 256 - 11 = 245. A 500-byte input is then encrypted as
        // chunks of 245, 245 and 10 bytes, each giving a 256-byte block, and the blocks' hex is
        // appended in order.
        val n = if (len - pos > maxLen) maxLen else len - pos
        val encrypted = cipher.doFinal(bytes.copyOfRange(pos, pos+n))
        sb.append(bin2hex(encrypted))
        pos += maxLen
    }

    return sb.toString()
}

fun String.decryptRSA(key: RSAPrivateKey): String {

    val bytes = hex2bin(this.replace(Regex(" "), "+"))

    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.DECRYPT_MODE, key)

    val len = bytes.size
    // There is no padding allowance here: each ciphertext block is the full modulus length, for
    // example 256 bytes for a 2048-bit key, matching the blocks encryptRSA writes.
    val maxLen = key.modulus.bitLength() / 8

    val out = ByteArrayOutputStream()
    var pos = 0
    while (pos < len) {
        val n = if (len - pos > maxLen) maxLen else len - pos
        val decrypted = cipher.doFinal(bytes.copyOfRange(pos, pos+n))
        out.write(decrypted)
        pos += maxLen
    }

    // The plain-text chunks are joined as bytes before decoding, so a multi-byte UTF-8 character
    // split across two blocks still decodes correctly.
    return out.toByteArray().toString(charset("UTF-8"))
}

@SuppressLint("DefaultLocale")
fun String.secretKey(algorithm: Algorithm): SecretKey {
    val digest = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())

    // We must parse bytes right for specific algorithm
    val rawBytes = when (algorithm) {
        Algorithm.AES -> digest
        Algorithm.RC4 -> digest.copyOfRange(0, 16)
    }
    // The key algorithm is the enum name (AES or RC4), not the transformation string held in
    // value.
    return SecretKeySpec(rawBytes, algorithm.name)
}

/**
 * Wraps the bytes as given, with no hashing or length check, so a length the cipher does not
 * support only fails at Cipher.init.
 */
fun ByteArray.secretKey(algorithm: Algorithm): SecretKeySpec {
    return SecretKeySpec(this, algorithm.name)
}

@SuppressLint("Unused")
fun generateKey(algorithm: Algorithm): SecretKey {
    val generator = KeyGenerator.getInstance(algorithm.name)
    val keySize = when (algorithm) {
        Algorithm.AES -> 256
        Algorithm.RC4 -> 128
    }
    generator.init(keySize)
    return generator.generateKey()
}

/**
 * Parses the string's bytes as an X.509 certificate and returns that certificate's public key.
 */
fun String.publicKey(): PublicKey {
    val cf = CertificateFactory.getInstance("X.509")
    val cert = cf.generateCertificate(ByteArrayInputStream(this.toByteArray()))
    return cert.publicKey
}

/**
 * Unlike encryptRSA, this does no chunking, so the text's bytes must fit in one padded RSA block
 * or doFinal throws.
 */
fun String.encrypt(key: PublicKey): String {
    val bytes = this.toByteArray()

    val cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    return bin2hex(cipher.doFinal(bytes))
}

fun String.decrypt(key: PrivateKey): String {
    val bytes = hex2bin(this)
    val cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
    cipher.init(Cipher.DECRYPT_MODE, key)

    val decrypted = cipher.doFinal(bytes)
    return String(decrypted)
}

/**
 * The symmetric ciphers in use, each with its Cipher transformation in [value].
 */
enum class Algorithm(val value: String) {
    AES("AES/CBC/PKCS5Padding"),
    RC4("RC4")
}
