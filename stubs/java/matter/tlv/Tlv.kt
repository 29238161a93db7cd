// Stand-in for the Matter SDK's TLV module (connectedhomeip's Apache-2.0 tlv library, not on Maven
// Central): a small working replacement, written from the Matter specification's TLV encoding
// (control byte of tag form and element type, little-endian values), with the members that the
// SDK and the controller stand-in call.
package matter.tlv

import java.io.ByteArrayOutputStream

/** A TLV tag: anonymous, or a context tag. */
sealed class Tag

object AnonymousTag : Tag()

/** A context-specific tag. */
class ContextSpecificTag(val tagNumber: Int) : Tag() {
    override fun equals(other: Any?) = other is ContextSpecificTag && other.tagNumber == tagNumber

    override fun hashCode() = tagNumber
}

private const val STRUCTURE = 0x15
private const val ARRAY = 0x16
private const val NULL = 0x14
private const val END = 0x18

/** Writes TLV elements. */
class TlvWriter {
    private val out = ByteArrayOutputStream()

    private fun header(tag: Tag, type: Int) {
        if (tag is ContextSpecificTag) {
            out.write(0x20 or type)
            out.write(tag.tagNumber)
        } else {
            out.write(type)
        }
    }

    private fun unsigned(tag: Tag, value: Long) {
        val size = if (value ushr 8 == 0L) 1 else if (value ushr 16 == 0L) 2 else if (value ushr 32 == 0L) 4 else 8
        header(tag, 0x04 + Integer.numberOfTrailingZeros(size))
        for (i in 0 until size) out.write((value ushr (8 * i)).toInt() and 0xFF)
    }

    private fun bytes(tag: Tag, type: Int, value: ByteArray) {
        header(tag, type)
        // The length always takes one byte here, in the one-byte-length form of the type, whereas
        // the Matter SDK writes wider lengths for longer values.
        out.write(value.size)
        out.write(value)
    }

    /** Puts an unsigned 64-bit value. */
    fun put(tag: Tag, value: ULong) = unsigned(tag, value.toLong())

    /** Puts an unsigned 32-bit value. */
    fun put(tag: Tag, value: UInt) = unsigned(tag, value.toLong())

    fun put(tag: Tag, value: String) = bytes(tag, 0x0C, value.toByteArray())

    fun putNull(tag: Tag) = header(tag, NULL)

    fun startStructure(tag: Tag) = header(tag, STRUCTURE)

    fun startArray(tag: Tag) = header(tag, ARRAY)

    /** Ends the innermost structure. */
    fun endStructure() = out.write(END)

    fun endArray() = out.write(END)

    fun getEncoded(): ByteArray = out.toByteArray()
}

/** Reads TLV elements in order. */
class TlvReader(private val data: ByteArray) {
    private var pos = 0

    private fun type() = data[pos].toInt() and 0x1F

    /** The next element's type. */
    fun nextType(): Int = type()

    /** The next element's tag number, -1 when anonymous. */
    fun nextTag(): Int = if (data[pos].toInt() and 0xE0 == 0x20) data[pos + 1].toInt() and 0xFF else -1

    fun isEndOfContainer() = pos >= data.size || type() == END

    /** Whether the next element is a null. */
    fun isNull() = type() == NULL

    private fun enter(tag: Tag, vararg types: Int): Int {
        val type = type()
        require(type in types) { "element type $type at $pos" }
        val expected = if (tag is ContextSpecificTag) tag.tagNumber else -1
        require(nextTag() == expected) { "tag ${nextTag()} at $pos, expected $expected" }
        pos += if (expected >= 0) 2 else 1
        return type
    }

    private fun le(size: Int): Long {
        var value = 0L
        for (i in 0 until size) value = value or ((data[pos + i].toLong() and 0xFF) shl (8 * i))
        pos += size
        return value
    }

    /** Reads any unsigned or signed integer as a Long. */
    fun getLong(tag: Tag): Long {
        val type = enter(tag, 0, 1, 2, 3, 4, 5, 6, 7)
        val size = 1 shl (type and 0x03)
        val value = le(size)
        return if (type < 4 && size < 8) (value shl (64 - 8 * size)) shr (64 - 8 * size) else value
    }

    /** Reads an unsigned 64-bit value. */
    fun getULong(tag: Tag): ULong = getLong(tag).toULong()

    fun getUInt(tag: Tag): UInt = getLong(tag).toUInt()

    fun getUByte(tag: Tag): UByte = getLong(tag).toUByte()

    fun getBool(tag: Tag): Boolean = enter(tag, 0x08, 0x09) == 0x09

    fun getString(tag: Tag): String = String(getBytes(tag, 0x0C))

    fun getByteArray(tag: Tag): ByteArray = getBytes(tag, 0x10)

    private fun getBytes(tag: Tag, base: Int): ByteArray {
        val size = 1 shl (enter(tag, base, base + 1, base + 2, base + 3) and 0x03)
        val length = le(size).toInt()
        return data.copyOfRange(pos, pos + length).also { pos += length }
    }

    fun getNull(tag: Tag) {
        enter(tag, NULL)
    }

    /** Enters the structure with this tag. */
    fun enterStructure(tag: Tag) {
        // Arrays and lists pass here too, whereas the SDK's enterStructure accepts only a
        // structure.
        enter(tag, STRUCTURE, ARRAY, 0x17)
    }

    fun enterArray(tag: Tag) {
        enter(tag, ARRAY)
    }

    /** Leaves the innermost container, skipping what is left of it. */
    fun exitContainer() {
        while (!isEndOfContainer()) skip()
        pos++
    }

    private fun skip() {
        val tag = nextTag().let { if (it < 0) AnonymousTag else ContextSpecificTag(it) }
        // Floats reach the else branch and fail its type check here, whereas the SDK skips them.
        when (type()) {
            in 0..7 -> getLong(tag)
            0x08, 0x09 -> getBool(tag)
            in 0x0C..0x0F -> getBytes(tag, 0x0C)
            in 0x10..0x13 -> getBytes(tag, 0x10)
            NULL -> getNull(tag)
            else -> {
                enterStructure(tag)
                exitContainer()
            }
        }
    }
}
