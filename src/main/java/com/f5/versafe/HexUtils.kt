/*
 * Converts between byte arrays, strings and two-digit hex text. Decoding reads each pair with the
 * high digit first. Encoding formats each byte as an uppercase pair and then lowercases the whole
 * string.
 */
package com.f5.versafe

import java.util.Locale

internal fun hex2bin(hex: String): ByteArray {
    val length = hex.length
    val data = ByteArray(length / 2)
    var i = 0
    while (i < length) {
        // Each pair gives one byte: for "a5", 10 shl 4 plus 5 is 165, which is stored as -91.
        data[i / 2] =
                ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i + 1], 16)).toByte()
        i += 2
    }
    return data
}

internal fun bin2hex(bytes: ByteArray): String {
    val chars = StringBuilder()
    for (byte in bytes) {
        chars.append(String.format("%02X", byte))
    }
    return chars.toString().toLowerCase(Locale.US)
}

internal fun ByteArray.hex(): String {
    val chars = StringBuilder()
    for (byte in this) {
        chars.append(String.format("%02X", byte))
    }
    return chars.toString().toLowerCase(Locale.US)
}

internal fun String.fromHex(): String {
    val str = StringBuilder()
    var i = 0
    while (i < this.length) {
        // A pair is decoded only when both characters are letters or digits, and each decoded
        // value becomes one char, so "41" gives 'A'.
        if (this[i] in '0'..'9' || this[i] in 'a'..'z' || this[i] in 'A'..'Z') {
            if (this[i + 1] in '0'..'9' || this[i + 1] in 'a'..'z' || this[i + 1] in 'A'..'Z') {
                str.append(
                        ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16))
                                .toChar()
                )
            }
        }
        i += 2
    }
    return str.toString()
}

internal fun String.toHex(): String {
    // Kotlin's toByteArray uses UTF-8, so "é" becomes "c3a9".
    val chars = toByteArray()
    return chars.hex()
}
