/*
 * Helpers that treat strings of byte-sized chars as byte buffers and convert them to and from
 * 32-bit unsigned values held in Longs, with padding, hex, random-string, file and system-property
 * utilities around them. toUIntArray packs each 4-char chunk big-endian, and uintArray2Str expands
 * each value back into 4 chars. pad and unpad frame a string to a block length with a trailing
 * count char. The 32-bit arithmetic masks with 0xFFFFFFFF so results stay in 0..0xFFFFFFFF.
 */
package com.f5.versafe

import android.annotation.SuppressLint
import android.content.Context

import kotlin.random.Random.Default

import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.Random

private const val TAG = "Utils"

/**
 * XORs the char codes pairwise, so XORing the result with either input gives back the other;
 * unequal lengths throw.
 */
fun xorBytes(firstInputString: String, secondInputString: String): String {
    if (firstInputString.length != secondInputString.length) {
        throw Exception("at XorBytes : xorBytes:: Length don't match -- " +
                firstInputString.length + " -- " + secondInputString.length + " -- ")
    }

    var op: String = ""
    for (i in 0..(firstInputString.length - 1)) {
        op += (firstInputString.get(i).toLong().xor(secondInputString.get(i).toLong())).toChar()
    }
    return op
}

fun uintArray2Str(uiArr: LongArray): String {

    var op = ""
    for (i: Int in 0..(uiArr.size - 1)) {
        op += uint2Str(uiArr.get(i), 4);
    }
    return op
}

/**
 * Big-endian: "ab" gives 0x6162. Strings longer than 4 chars return 0 rather than overflowing 32
 * bits.
 */
fun String.toUInt(): Long {

    if (this.length > 4) {
        return 0
    }

    var retVal = 0L
    for (i: Int in 0..(this.length - 1)) {
        retVal = (retVal shl 8) + this.get(i).toLong()
    }
    return retVal.and(0xFFFFFFFF)
}

private fun mod256(a: Long): Long {
    return a.and(0xFF)
}

/**
 * Emits num chars, most significant first; num 0 means 4, and negative x gives "". For example,
 * 0x61626364 gives "abcd".
 */
private fun uint2Str(x: Long, num: Int = 4): String {
    if (x < 0) {
        return ""
    }

    var op = ""
    val l = if (num == 0) {
        4
    } else {
        num
    }

    for (i: Int in (l - 1) downTo 0) {
        op += (mod256(x shr i * 8)).toChar()
    }
    return op
}

/**
 * Same bytes as uint2Str but prepended, so the least significant byte comes first: 0x61626364
 * gives "dcba".
 */
fun reverseUInt2Str(x: Long, num: Int): String {
    if (x < 0) {
        return ""
    }
    var op = ""
    val l = if (num == 0) {
        4
    } else {
        num
    }
    for (i: Int in (l - 1) downTo 0) {
        op = (mod256(x shr i * 8)).toChar().toString() + op
    }
    return op
}

fun String.toUIntArray(): LongArray {

    var i = 0
    var n = 0
    // one entry per 4-char chunk, including a trailing partial chunk
    val arr = LongArray((this.length + 3) / 4)
    while (n < this.length) {
        if (n + 4 > this.length) {
            // A short tail such as "ab" becomes 0x6162, and uintArray2Str later writes it back as
            // four chars with two leading zero chars.
            arr[i] = this.substring(n, this.length).toUInt()
        } else {
            arr[i] = this.substring(n, n + 4).toUInt()
        }
        i++
        n += 4
    }
    return arr
}

fun String.repeat(length: Int): String {
    var op = ""
    for (i: Int in 0..(length - 1)) {
        op += this
    }
    return op
}


/**
 * l counts the fill so that the result, including the final count char, is a multiple of bLen when
 * padString is one char: length 5 with bLen 8 gives l=2, which is 2 fills plus char 2, 8 chars in
 * total.
 */
fun String.pad(bLen: Int, padString: String): String {

    var op = this
    val l = bLen - this.length % bLen - 1
    val endOfMessage = l.toChar()
    for (i: Int in 0..(l - 1)) {
        op += padString
    }
    op += endOfMessage
    return op
}

/**
 * Reads the count char written by pad and drops count+1 chars: 8 chars ending in char 2 keep the
 * first 5.
 */
fun String.unpad(): String {

    val l = this.get(this.length - 1);
    return this.substring(0, (this.length - l.toInt() - 1))

}
fun randomString(strLength: Int): String {
    var op = ""
    while (op.length < strLength) {
        // Takes the decimal digits after "0." of a random double and re-encodes them in base 36,
        // looping until there are enough chars before truncating.
        op += Math.random().toBigDecimal().toPlainString().substring(2).toLong().toString(36)
    }
    return op.substring(0, strLength)
}

fun uintAddMod232(a: Long, b: Long): Long {
    return (a.and(0xFFFFFFFF) + b.and(0xFFFFFFFF)).and(0xFFFFFFFF)
}

fun uintSubMod232(a: Long, b: Long): Long {
    // Masking after the subtraction wraps borrows: 0 minus 1 gives 0xFFFFFFFF.
    return (a.and(0xFFFFFFFF) - b).and(0xFFFFFFFF);
}
/**
 * Little-endian: the first char is the lowest byte, so chars 0x34,0x12 build "1234", which is
 * 0x1234.
 */
fun unpackInteger(message: String): Int {
    var op = ""
    for (i in 0..(message.length - 1)) {
        op = "%02X".format(message.get(i).toInt()) + op
    }
    // Parsed as a Long, so four chars with the top bit set wrap to a negative Int instead of throwing.
    return op.toLong(16).toInt()
}

/**
 * Walks the hex digits from the right, two at a time, so the low byte is written first; the
 * leading "0" covers an odd digit count. 0x1234 gives chars 0x34, 0x12, 0x00.
 */
internal fun packInteger(num: Int, len: Int): String {
    var op = ""
    var hexString = "0" + Integer.toHexString(num)
    var i = hexString.length
    while (i > 0) {
        var substr: String
        if (i == 1) {
            substr = hexString.substring(0, i)
        } else {
            substr = hexString.substring(i - 2, i)
        }
        op += (Integer.valueOf(substr, 16)).toChar()
        i -= 2;
    }

    while (op.length < len) {
        op += "0"
    }
    return op

}

fun Long.swap32(): Long {
    //0xaabbccdd -> 0xddccbbaa
    return (this shr 24).and(0xFF) or
            (this.and(0xFF) shl 24) or
            (this.and(0x0000FF00) shl 8) or
            (this shr 8).and(0x0000FF00)
}

/**
 * Overwrites any existing file; an error reaches the caller, and the file is closed either way.
 */
internal fun writeToFile(context: Context, filename: String, data: String) {
    val fos: FileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)
    fos.use { it.write(data.toByteArray()) }
}

internal fun readFileContent(context: Context, filename: String): String {
    val inputStream = context.openFileInput(filename)
    val inputStreamReader = InputStreamReader(inputStream)
    val bufferedReader = BufferedReader(inputStreamReader)
    val sb: StringBuilder = StringBuilder()
    // readLines drops line terminators, so the lines are joined with no newline between them.
    for (line in bufferedReader.readLines()) {
        sb.append(line)
    }
    return sb.toString()
}


/**
 * Each pair of hex digits becomes one byte. An odd-length input throws when it reads past the last
 * digit.
 */
internal fun getBytesFromHexString(hex: String): ByteArray {
    var a: ByteArray = ByteArray(hex.length / 2)
    var i = 0
    while (i < hex.length) {
        a.set((i / 2),
                ((Character.digit(hex.get(i), 16) shl 4)
                        + Character.digit(hex.get(i + 1), 16)).and(0xFF).toByte())
        i = i + 2
    }
    return a
}

internal fun getRandomNumberInRange(low: Int, high: Int): Int {
    val r: Random = Random()
    return r.nextInt(high) + low;
}

internal fun delimitList(list: List<String>?, delimiter: String?): String {
    if (list == null || list.isEmpty() || delimiter == null) {
        return ""
    }
    val delimited = StringBuilder()
    // Appends every element but the last with a trailing delimiter; for a single element the range
    // is empty.
    for (i in 0..list.size - 2) {
        delimited.append(list.get(i)).append(delimiter)
    }
    delimited.append(list.get(list.size - 1))
    return delimited.toString()
}

@SuppressLint("PrivateApi")
internal fun getProperty(property: String): String? {

    // Reads the property through reflection on android.os.SystemProperties.get; any failure, such
    // as the class or method being missing, returns null.
    try {
        val clazz = Class.forName("android.os.SystemProperties")
        val method = clazz.getMethod("get", String::class.java)
        return method.invoke(null, property) as String
    } catch (e: Exception) {
        return null
    }

}

internal fun str2HexStr(inpStr: String): String {
    var result = ""
    for (i in 0 until inpStr.length) {
        var tmp = Integer.toHexString(inpStr.get(i).toInt())
        // Pads single-digit codes to two lowercase hex digits; chars above 0xFF produce more than
        // two.
        if (tmp.length == 1) {
            tmp = "0" + tmp
        }
        result += tmp
    }
    return result
}

private val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
/**
 * Picks each char uniformly from the 62-char pool; a length of 0 or less gives an empty string.
 */
internal fun randomAlphanumeric(stringLength: Int): String {
    return (1..stringLength)
            .map {
                charPool[Default.nextInt(0, charPool.size)]
            }
            .joinToString("")
}
