// Stand-in for the Matter TLV codec and onboarding-payload classes that the SDK carries renamed
// into this package (connectedhomeip's Apache-2.0 tlv and onboardingpayload modules, not on Maven
// Central): a small working replacement, written from the Matter specification's TLV encoding
// (control byte of tag form and element type, little-endian values), setup-code bit packing,
// Base38 and the Verhoeff check digit. Only the members that the SDK calls carry its short names.
package com.calverex.sdk.matterlib

import matter.onboardingpayload.DiscoveryCapability
import matter.onboardingpayload.OptionalQRCodeInfoType
import java.io.ByteArrayOutputStream
import java.util.Base64

/** A TLV tag: anonymous, or a context tag (qpbpqpq). */
open class dqbpdbq {
    companion object {
        @JvmField
        val ANONYMOUS = dqbpdbq()
    }
}

/** A context-specific tag. */
class qpbpqpq(val tagNumber: Int) : dqbpdbq() {
    override fun equals(other: Any?) = other is qpbpqpq && other.tagNumber == tagNumber

    override fun hashCode() = tagNumber
}

private const val STRUCTURE = 0x15
private const val NULL = 0x14
private const val END = 0x18

/** Writes TLV elements. */
class pqqqbbp {
    private val out = ByteArrayOutputStream()

    private fun header(tag: dqbpdbq, type: Int) {
        if (tag is qpbpqpq) {
            out.write(0x20 or type)
            out.write(tag.tagNumber)
        } else {
            out.write(type)
        }
    }

    private fun unsigned(tag: dqbpdbq, value: Long) {
        val size = if (value ushr 8 == 0L) 1 else if (value ushr 16 == 0L) 2 else if (value ushr 32 == 0L) 4 else 8
        header(tag, 0x04 + Integer.numberOfTrailingZeros(size))
        for (i in 0 until size) out.write((value ushr (8 * i)).toInt() and 0xFF)
    }

    private fun bytes(tag: dqbpdbq, type: Int, value: ByteArray) {
        header(tag, type)
        out.write(value.size)
        out.write(value)
    }

    /** Puts an unsigned 64-bit value. */
    fun pdqppqb(tag: dqbpdbq, value: ULong) = unsigned(tag, value.toLong())

    /** Puts an unsigned 32-bit value. */
    fun pdqppqb(tag: dqbpdbq, value: UInt) = unsigned(tag, value.toLong())

    fun putString(tag: dqbpdbq, value: String) = bytes(tag, 0x0C, value.toByteArray())

    fun putByteArray(tag: dqbpdbq, value: ByteArray) = bytes(tag, 0x10, value)

    fun putNull(tag: dqbpdbq) = header(tag, NULL)

    fun startStructure(tag: dqbpdbq) = header(tag, STRUCTURE)

    fun startArray(tag: dqbpdbq) = header(tag, 0x16)

    /** Ends the innermost structure. */
    fun bppdpdq() = out.write(END)

    fun getEncoded(): ByteArray = out.toByteArray()
}

/** Reads TLV elements in order. */
class pppppqd(private val data: ByteArray) {
    private var pos = 0

    private fun type() = data[pos].toInt() and 0x1F

    /** The next element's type. */
    fun nextType(): Int = type()

    /** The next element's tag number, -1 when anonymous. */
    fun nextTag(): Int = if (data[pos].toInt() and 0xE0 == 0x20) data[pos + 1].toInt() and 0xFF else -1

    fun isEndOfContainer() = pos >= data.size || type() == END

    /** Whether the next element is a null. */
    fun pbbppqb() = type() == NULL

    private fun enter(tag: dqbpdbq, vararg types: Int): Int {
        val type = type()
        require(type in types) { "element type $type at $pos" }
        val expected = if (tag is qpbpqpq) tag.tagNumber else -1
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
    fun getLong(tag: dqbpdbq): Long {
        val type = enter(tag, 0, 1, 2, 3, 4, 5, 6, 7)
        val size = 1 shl (type and 0x03)
        val value = le(size)
        return if (type < 4 && size < 8) (value shl (64 - 8 * size)) shr (64 - 8 * size) else value
    }

    /** Reads an unsigned 64-bit value. */
    fun dqdbbqp(tag: dqbpdbq): ULong = getLong(tag).toULong()

    fun getUInt(tag: dqbpdbq): UInt = getLong(tag).toUInt()

    fun getUByte(tag: dqbpdbq): UByte = getLong(tag).toUByte()

    fun getBoolean(tag: dqbpdbq): Boolean = enter(tag, 0x08, 0x09) == 0x09

    fun getString(tag: dqbpdbq): String = String(getBytes(tag, 0x0C))

    fun getByteArray(tag: dqbpdbq): ByteArray = getBytes(tag, 0x10)

    private fun getBytes(tag: dqbpdbq, base: Int): ByteArray {
        val size = 1 shl (enter(tag, base, base + 1, base + 2, base + 3) and 0x03)
        val length = le(size).toInt()
        return data.copyOfRange(pos, pos + length).also { pos += length }
    }

    fun getNull(tag: dqbpdbq) {
        enter(tag, NULL)
    }

    /** Enters the structure with this tag. */
    fun bppdpdq(tag: dqbpdbq) {
        enter(tag, STRUCTURE, 0x16, 0x17)
    }

    /** Leaves the innermost container, skipping what is left of it. */
    fun bppdpdq() {
        while (!isEndOfContainer()) skip()
        pos++
    }

    private fun skip() {
        val tag = nextTag().let { if (it < 0) dqbpdbq.ANONYMOUS else qpbpqpq(it) }
        when (type()) {
            in 0..7 -> getLong(tag)
            0x08, 0x09 -> getBoolean(tag)
            in 0x0C..0x0F -> getBytes(tag, 0x0C)
            in 0x10..0x13 -> getBytes(tag, 0x10)
            NULL -> getNull(tag)
            else -> {
                bppdpdq(tag)
                bppdpdq()
            }
        }
    }
}

/** The bytes of a TLV-encoded payload. */
class RawMatterPayload(val bytes: ByteArray)

object MatterPayloadDecoder {
    /**
     * The payload's top-level elements (inside its anonymous structure, when it is one) as JSON,
     * each keyed "tag:TYPE": UINT, INT, BOOL, STRING, BYTES (Base64) or NULL.
     */
    @JvmStatic
    fun decodeToJson(payload: RawMatterPayload): String {
        val reader = pppppqd(payload.bytes)
        if (payload.bytes.isNotEmpty() && payload.bytes[0].toInt() and 0x1F == STRUCTURE) reader.bppdpdq(dqbpdbq.ANONYMOUS)
        val json = com.alibaba.fastjson.JSONObject(true)
        while (!reader.isEndOfContainer()) {
            val number = reader.nextTag()
            val tag = if (number < 0) dqbpdbq.ANONYMOUS else qpbpqpq(number)
            when (val type = reader.nextType()) {
                in 0..3 -> json["$number:INT"] = reader.getLong(tag)
                in 4..7 -> json["$number:UINT"] = reader.getLong(tag)
                0x08, 0x09 -> json["$number:BOOL"] = reader.getBoolean(tag)
                in 0x0C..0x0F -> json["$number:STRING"] = reader.getString(tag)
                in 0x10..0x13 -> json["$number:BYTES"] = Base64.getEncoder().encodeToString(reader.getByteArray(tag))
                NULL -> json["$number:NULL"] = reader.getNull(tag).let { null }
                else -> throw IllegalArgumentException("element type $type")
            }
        }
        return json.toJSONString()
    }
}

/** One optional element of a setup code. */
class MatterQrOptionalInfo {
    var tag = 0
    var stringValue: String? = null
    var type = OptionalQRCodeInfoType.TYPE_UNKNOWN
}

/** What a setup code carries. */
class MatterSetupPayload {
    var version = 0
    var vendorId = 0
    var productId = 0
    var commissioningFlow = 0
    var discoveryCapabilities: Set<DiscoveryCapability> = emptySet()
    var discriminator = 0
    var setupPinCode = 0L
    val optionalInfo = mutableListOf<MatterQrOptionalInfo>()

    fun addOptionalInfo(info: MatterQrOptionalInfo) {
        optionalInfo.add(info)
    }
}

/** Encodes setup payloads as the QR code's "MT:" text and the 11-digit manual code. */
class MatterQrCodeEncoder {
    fun encodePayload(payload: MatterSetupPayload): String {
        val bits = BitPacker()
        bits.put(payload.version.toLong(), 3)
        bits.put(payload.vendorId.toLong(), 16)
        bits.put(payload.productId.toLong(), 16)
        bits.put(payload.commissioningFlow.toLong(), 2)
        bits.put(payload.discoveryCapabilities.sumOf { 1 shl it.bit }.toLong(), 8)
        bits.put(payload.discriminator.toLong(), 12)
        bits.put(payload.setupPinCode, 27)
        bits.put(0, 4)
        var bytes = bits.bytes
        if (payload.optionalInfo.isNotEmpty()) {
            val writer = pqqqbbp()
            writer.startStructure(dqbpdbq.ANONYMOUS)
            for (info in payload.optionalInfo) {
                require(info.type == OptionalQRCodeInfoType.TYPE_STRING) { "optional type ${info.type}" }
                writer.putString(qpbpqpq(info.tag), info.stringValue ?: "")
            }
            writer.bppdpdq()
            bytes += writer.getEncoded()
        }
        return "MT:" + base38(bytes)
    }

    fun encodeManualCode(payload: MatterSetupPayload): String {
        val shortDiscriminator = payload.discriminator shr 8
        val pin = payload.setupPinCode
        val digits = String.format("%d%05d%04d", shortDiscriminator shr 2,
                ((shortDiscriminator and 0x3).toLong() shl 14) or (pin and 0x3FFF), pin shr 14)
        return digits + verhoeff(digits)
    }

    private class BitPacker {
        private var value = java.math.BigInteger.ZERO
        private var count = 0

        fun put(field: Long, width: Int) {
            value = value.or(java.math.BigInteger.valueOf(field and ((1L shl width) - 1)).shiftLeft(count))
            count += width
        }

        val bytes: ByteArray
            get() = ByteArray(count / 8) { value.shiftRight(8 * it).toInt().toByte() }
    }

    private fun base38(bytes: ByteArray): String {
        val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-."
        val text = StringBuilder()
        var i = 0
        while (i < bytes.size) {
            val chunk = minOf(3, bytes.size - i)
            var value = 0L
            for (j in 0 until chunk) value = value or ((bytes[i + j].toLong() and 0xFF) shl (8 * j))
            repeat(intArrayOf(2, 4, 5)[chunk - 1]) {
                text.append(alphabet[(value % 38).toInt()])
                value /= 38
            }
            i += chunk
        }
        return text.toString()
    }

    private fun verhoeff(digits: String): Int {
        val d = arrayOf(intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), intArrayOf(1, 2, 3, 4, 0, 6, 7, 8, 9, 5),
                intArrayOf(2, 3, 4, 0, 1, 7, 8, 9, 5, 6), intArrayOf(3, 4, 0, 1, 2, 8, 9, 5, 6, 7),
                intArrayOf(4, 0, 1, 2, 3, 9, 5, 6, 7, 8), intArrayOf(5, 9, 8, 7, 6, 0, 4, 3, 2, 1),
                intArrayOf(6, 5, 9, 8, 7, 1, 0, 4, 3, 2), intArrayOf(7, 6, 5, 9, 8, 2, 1, 0, 4, 3),
                intArrayOf(8, 7, 6, 5, 9, 3, 2, 1, 0, 4), intArrayOf(9, 8, 7, 6, 5, 4, 3, 2, 1, 0))
        val p = arrayOf(intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), intArrayOf(1, 5, 7, 6, 2, 8, 3, 0, 9, 4),
                intArrayOf(5, 8, 0, 3, 7, 9, 6, 1, 4, 2), intArrayOf(8, 9, 1, 6, 0, 4, 3, 5, 2, 7),
                intArrayOf(9, 4, 5, 3, 1, 2, 6, 8, 7, 0), intArrayOf(4, 2, 8, 6, 5, 7, 3, 9, 0, 1),
                intArrayOf(2, 7, 9, 3, 8, 0, 6, 4, 1, 5), intArrayOf(7, 0, 4, 6, 9, 1, 3, 2, 5, 8))
        val inv = intArrayOf(0, 4, 3, 2, 1, 5, 6, 7, 8, 9)
        var c = 0
        for ((i, ch) in digits.reversed().withIndex()) c = d[c][p[(i + 1) % 8][ch - '0']]
        return inv[c]
    }
}
