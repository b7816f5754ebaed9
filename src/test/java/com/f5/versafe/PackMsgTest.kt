/*
 * Checks PackMsg's byte layout and its round trip through unpack. It also checks the shape of
 * SecureMsg's output: the version, then the hex of a random lead block and of the padded message
 * blocks, so that sealing the same message twice gives different results.
 */
package com.f5.versafe

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PackMsgTest {
    private fun schema(method: PackMsg.Methods?, vararg fields: PackMsg.Field) =
        PackMsg.Schema(method).apply { fields.forEach { addField(it) } }

    @Test
    fun bitFieldMarksThePresentFieldsAndIntegersAreLittleEndian() {
        val schema = schema(PackMsg.Methods.BITFIELD, PackMsg.Field(PackMsg.Types.Buf255),
            PackMsg.Field(PackMsg.Types.Integer, 2), PackMsg.Field(PackMsg.Types.BitFieldSkip),
            PackMsg.Field(PackMsg.Types.Integer, 1), PackMsg.Field(PackMsg.Types.Buf255))
        // Fields 0, 1 and 3 are present, so the bits are 1+2+8 = 11 in one byte. -300 in two bytes
        // is 0xfed4, written low byte first as d4 fe. The 9 fills one byte, and the null last
        // field is left out.
        val packed = PackMsg.pack(arrayOf("gigo", -300, 0, 9, null), schema)
        assertEquals("\u000b\u0004gigo\u00d4\u00fe\u0009", packed)
        // Integers read back unsigned as Long, so -300 returns as 0xfed4, and the skipped and
        // absent fields return null.
        assertArrayEquals(arrayOf<Any?>("gigo", 0xfed4L, null, 9L, null), PackMsg.unpack(packed, schema))
    }

    @Test
    fun plainSchemaReadsBackTextBuffersAndArrays() {
        val schema = schema(null, PackMsg.Field(PackMsg.Types.STRING), PackMsg.Field(PackMsg.Types.Buf65535),
            PackMsg.Field(PackMsg.Types.IntegerArray, 4), PackMsg.Field(PackMsg.Types.Integer, 8))
        // 200 two-byte characters make 400 UTF-8 bytes, more than a one-byte length can hold, so
        // this field needs Buf65535.
        val text = "é".repeat(200)
        val values = PackMsg.unpack(PackMsg.pack(arrayOf("Äpp", text, longArrayOf(0xfedcba98, 1), 1234567890123L), schema), schema)
        assertEquals("Äpp", values[0])
        assertEquals(text, values[1])
        assertArrayEquals(longArrayOf(0xfedcba98, 1), values[2] as LongArray)
        assertEquals(1234567890123L, values[3])
        // A reply read with a parsed schema: length 3 and "key", then the two-byte length 02 01,
        // which is 0x0102 = 258 read low byte first, then 258 chars.
        val reply = "\u0003key\u0002\u0001" + "g".repeat(258)
        assertArrayEquals(arrayOf<Any?>("key", "g".repeat(258)), PackMsg.unpack(reply, PackMsg.Schema.parse("B2B6")))
    }

    @Test
    fun sealIsVersionedHexOfWholeBlocksAndNeverRepeats() {
        val sealed = SecureMsg.seal("hello", "13", "id", "secret")
        // Five chars pad to one block, so the hex holds the lead block plus one more, at 16 hex
        // digits each.
        assertTrue(sealed, sealed.matches(Regex("13([0-9a-f]{16}){2}")))
        // Exactly eight chars still gain a whole padding block, giving the version plus three
        // blocks.
        assertEquals(2 + 16 * 3, SecureMsg.seal("8 chars!", "13", "id", "secret").length)
        assertNotEquals(sealed, SecureMsg.seal("hello", "13", "id", "secret"))
        // about 9000 draws, so one below 0.001 almost surely comes up
        assertEquals(100_000, randomString(100_000).length)
    }
}
