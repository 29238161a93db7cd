// Stand-in for the helpers that the Matter TLV codec's generated struct code calls under a short
// name (see stubs/java/matter/tlv): argument checks and a context tag's null
// and number elements.
package com.calverex.sdk.bluetooth

import matter.tlv.ContextSpecificTag
import matter.tlv.Tag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter

object b {
    /** Checks that the tag and the writer were given, then starts the structure under the tag. */
    fun x(tag: Tag?, tagName: String, writer: TlvWriter?, writerName: String, structureTag: Tag) {
        requireNotNull(tag) { "$tagName is null" }
        requireNotNull(writer) { "$writerName is null" }.startStructure(structureTag)
    }

    fun t(tag: Int, writer: TlvWriter) = writer.putNull(ContextSpecificTag(tag))

    fun s(tag: Int, reader: TlvReader) = reader.getNull(ContextSpecificTag(tag))

    fun q(tag: Int, reader: TlvReader): UInt = reader.getUInt(ContextSpecificTag(tag))

    fun a(tag: Int, reader: TlvReader): UByte = reader.getUByte(ContextSpecificTag(tag))

    fun C(tag: Int, reader: TlvReader): UByte = reader.getUByte(ContextSpecificTag(tag))
}
