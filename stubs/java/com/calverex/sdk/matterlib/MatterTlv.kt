// Stand-in for the Matter onboarding-payload classes that the SDK carries renamed into this
// package (connectedhomeip's Apache-2.0 onboardingpayload module, not on Maven Central): a small
// working replacement, written from the Matter specification's setup-code bit packing, Base38 and
// the Verhoeff check digit, and a decoder of a TLV payload's top-level elements (with the TLV
// stand-in in stubs/java/matter/tlv).
package com.calverex.sdk.matterlib

import matter.onboardingpayload.DiscoveryCapability
import matter.onboardingpayload.OptionalQRCodeInfoType
import matter.tlv.AnonymousTag
import matter.tlv.ContextSpecificTag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter
import java.util.Base64

private const val STRUCTURE = 0x15
private const val NULL = 0x14

/** The bytes of a TLV-encoded payload. */
class RawMatterPayload(val bytes: ByteArray)

object MatterPayloadDecoder {
    /**
     * The payload's top-level elements (inside its anonymous structure, when it is one) as JSON,
     * each keyed "tag:TYPE": UINT, INT, BOOL, STRING, BYTES (Base64) or NULL.
     */
    @JvmStatic
    fun decodeToJson(payload: RawMatterPayload): String {
        val reader = TlvReader(payload.bytes)
        if (payload.bytes.isNotEmpty() && payload.bytes[0].toInt() and 0x1F == STRUCTURE) reader.enterStructure(AnonymousTag)
        val json = com.alibaba.fastjson.JSONObject(true)
        while (!reader.isEndOfContainer()) {
            val number = reader.nextTag()
            val tag = if (number < 0) AnonymousTag else ContextSpecificTag(number)
            when (val type = reader.nextType()) {
                in 0..3 -> json["$number:INT"] = reader.getLong(tag)
                in 4..7 -> json["$number:UINT"] = reader.getLong(tag)
                0x08, 0x09 -> json["$number:BOOL"] = reader.getBool(tag)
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
            val writer = TlvWriter()
            writer.startStructure(AnonymousTag)
            for (info in payload.optionalInfo) {
                // Only string optional elements are encoded here, and any other type throws. The
                // connectedhomeip generator also writes integer (INT32) optional elements.
                require(info.type == OptionalQRCodeInfoType.TYPE_STRING) { "optional type ${info.type}" }
                writer.put(ContextSpecificTag(info.tag), info.stringValue ?: "")
            }
            writer.endStructure()
            bytes += writer.getEncoded()
        }
        return "MT:" + base38(bytes)
    }

    /**
     * The result is always the 11-digit form with the vendor-and-product flag clear, whatever
     * commissioningFlow holds. Under the Matter specification, a payload with a non-standard
     * commissioning flow gets the 21-digit manual code, which also carries vendorId and productId.
     */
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
            // Bits above the field's width are dropped here without any error. The connectedhomeip
            // generator rejects a payload whose values do not fit their fields.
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
