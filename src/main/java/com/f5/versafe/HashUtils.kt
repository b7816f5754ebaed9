/*
 * Computes SHA digests of a file's contents, of an installed package's first signing certificate,
 * and of raw byte arrays. The file and certificate hashes become lowercase hex text through the
 * hex helpers.
 */
package com.f5.versafe

import android.content.pm.PackageInfo
import android.os.Build
import java.io.File
import java.security.MessageDigest

internal fun File.binaryHash(): String {
    val digest = MessageDigest.getInstance("SHA256")
    val inputStream = this.inputStream().buffered()
    while (inputStream.available() != 0) {
        val bytes = ByteArray(4096)
        // read fills up to 4096 bytes, and copyOf trims the buffer to the count read so that a
        // short final chunk adds no trailing zeros.
        digest.update(bytes.copyOf(inputStream.read(bytes)))
    }
    inputStream.close()
    return bin2hex(digest.digest())
}

internal fun PackageInfo.signatureHash(): String? {
    // Below API 28 the deprecated signatures field is read, otherwise signingInfo's content
    // signers. A null signer array makes the result null.
    val signers =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                signatures
            } else {
                signingInfo.apkContentsSigners
            }
    return signers?.let {
        it[0].toByteArray().sha256().hex()
    }
}

internal fun ByteArray.sha1(): ByteArray {
    val digest = MessageDigest.getInstance("SHA-1")
    return digest.digest(this)
}

internal fun ByteArray.sha256(): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    return digest.digest(this)
}
