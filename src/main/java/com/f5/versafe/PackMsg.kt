package com.f5.versafe

/**
 * Packs values into one string of byte-sized chars, field by field as a [Schema] lists them, and
 * reads them back. Integers are little-endian; text is UTF-8.
 * - Buf255 and Buf65535: a length of one or two bytes, then the bytes;
 * - STRING: the bytes, then a zero;
 * - Integer: size bytes;
 * - IntegerArray: a count of one byte, then size bytes for each entry;
 * - BitFieldSkip: nothing.
 * A BITFIELD schema starts with one bit a field, the lowest first, set for each field that follows;
 * a BitFieldSkip keeps its bit clear and so does a null value, whose field is left out.
 */
internal object PackMsg {
    enum class Methods { BITFIELD }

    /**
     * [code] names a type in [Schema.parse].
     */
    enum class Types(val code: String? = null) {
        Buf255("B2"), Buf65535("B6"), STRING, Integer, IntegerArray, BitFieldSkip
    }

    class Field @JvmOverloads constructor(val type: Types, val size: Int = 0)

    class Schema @JvmOverloads constructor(val method: Methods? = null) {
        val fields = ArrayList<Field>()

        fun addField(field: Field) {
            fields.add(field)
        }

        companion object {
            /**
             * Reads a schema from its types' codes, e.g. "B2B6".
             */
            @JvmStatic
            fun parse(codes: String): Schema {
                val schema = Schema()
                for (code in codes.chunked(2)) {
                    schema.addField(Field(Types.values().first { it.code == code }))
                }
                return schema
            }
        }
    }

    @JvmStatic
    fun pack(values: Array<Any?>, schema: Schema): String {
        val out = StringBuilder()
        var bits = 0L
        schema.fields.forEachIndexed { i, field ->
            val value = values[i]
            if (field.type == Types.BitFieldSkip || (schema.method == Methods.BITFIELD && value == null)) {
                return@forEachIndexed
            }
            bits = bits or (1L shl i)
            when (field.type) {
                Types.Buf255 -> bytes(value).let { out.append(reverseUInt2Str(it.length.toLong(), 1)).append(it) }
                Types.Buf65535 -> bytes(value).let { out.append(reverseUInt2Str(it.length.toLong(), 2)).append(it) }
                Types.STRING -> out.append(bytes(value)).append('\u0000')
                Types.Integer -> out.append(integer((value as Number).toLong(), field.size))
                else -> {
                    val entries = when (value) {
                        is LongArray -> value.toList()
                        else -> (value as IntArray).map { it.toLong() }
                    }
                    out.append(reverseUInt2Str(entries.size.toLong(), 1))
                    entries.forEach { out.append(integer(it, field.size)) }
                }
            }
        }
        return if (schema.method == Methods.BITFIELD) reverseUInt2Str(bits, bitFieldSize(schema)) + out else out.toString()
    }

    @JvmStatic
    fun unpack(message: String, schema: Schema): Array<Any?> {
        var pos = 0
        fun take(length: Int) = message.substring(pos, pos + length).also { pos += length }

        val bits = if (schema.method == Methods.BITFIELD) unpackInteger(take(bitFieldSize(schema))) else -1
        return Array(schema.fields.size) { i ->
            val field = schema.fields[i]
            if (bits shr i and 1 == 0) {
                null
            } else when (field.type) {
                Types.Buf255 -> text(take(unpackInteger(take(1))))
                Types.Buf65535 -> text(take(unpackInteger(take(2))))
                Types.STRING -> text(take(message.indexOf('\u0000', pos) - pos)).also { pos++ }
                Types.Integer -> uint(take(field.size))
                Types.IntegerArray -> LongArray(unpackInteger(take(1))) { uint(take(field.size)) }
                Types.BitFieldSkip -> null
            }
        }
    }

    private fun bitFieldSize(schema: Schema) = (schema.fields.size + 7) / 8

    /**
     * A negative value is written as its two's complement in size bytes.
     */
    private fun integer(value: Long, size: Int) =
        reverseUInt2Str(if (size < 8) value and (1L shl size * 8) - 1 else value, size)

    private fun uint(bytes: String) = bytes.foldRight(0L) { c, acc -> (acc shl 8) + c.code }

    private fun bytes(value: Any?) = String(value.toString().toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)

    private fun text(bytes: String) = String(bytes.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
}
