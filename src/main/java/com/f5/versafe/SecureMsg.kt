package com.f5.versafe

private const val BLOCK = 8
private const val ROUNDS = 32
private const val DELTA = 0x9E3779B9L

/**
 * Seals a packed message for a cookie or a request: the message is padded to 8-char blocks, each
 * block XORed with the one before it (a random first block leads) and enciphered in 32 rounds of
 * 32-bit additions, XORs and byte swaps under a key drawn from the id and the secret. The result is
 * the version followed by the hex of all the blocks.
 */
internal object SecureMsg {
    @JvmStatic
    fun seal(msg: String, version: String, id: String, secret: String): String {
        val key = LongArray(4)
        (id + secret).toUIntArray().forEachIndexed { i, word ->
            key[i % 4] = uintAddMod232(key[i % 4].swap32(), word)
        }
        var previous = randomString(BLOCK)
        val sealed = StringBuilder(previous)
        val padded = msg.pad(BLOCK, randomString(1))
        for (i in padded.indices step BLOCK) {
            previous = uintArray2Str(encipher(xorBytes(padded.substring(i, i + BLOCK), previous).toUIntArray(), key))
            sealed.append(previous)
        }
        return version + str2HexStr(sealed.toString())
    }

    private fun encipher(block: LongArray, key: LongArray): LongArray {
        var (v0, v1) = block
        var sum = 0L
        repeat(ROUNDS) {
            sum = uintAddMod232(sum, DELTA)
            v0 = uintAddMod232(v0, mix(v1, sum, key[(sum and 3).toInt()]))
            v1 = uintAddMod232(v1, mix(v0, sum, key[(sum shr 11 and 3).toInt()]))
        }
        return longArrayOf(v0, v1)
    }

    private fun mix(v: Long, sum: Long, k: Long) = uintAddMod232(v.swap32(), v xor sum) xor k
}
