// Part of the Matter controller stand-in (see ChipDeviceController): the AccessControl entry
// struct in its TLV form (privilege 1, authMode 2, subjects 3, targets 4, fabricIndex 254);
// targets are not carried.
package chip.devicecontroller.cluster.structs

import matter.tlv.AnonymousTag
import matter.tlv.ContextSpecificTag
import matter.tlv.Tag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter

class AccessControlClusterAccessControlEntryStruct(val privilege: UInt, val authMode: UInt, val subjects: List<ULong>?, val fabricIndex: UInt) {
    override fun toString() = "AccessControlEntry {privilege: $privilege, authMode: $authMode, subjects: $subjects, fabricIndex: $fabricIndex}"

    override fun equals(other: Any?) = other is AccessControlClusterAccessControlEntryStruct && other.toString() == toString()

    override fun hashCode() = toString().hashCode()

    fun toTlv(tlvTag: Tag, tlvWriter: TlvWriter) {
        tlvWriter.startStructure(tlvTag)
        tlvWriter.put(ContextSpecificTag(1), privilege)
        tlvWriter.put(ContextSpecificTag(2), authMode)
        if (subjects == null) {
            tlvWriter.putNull(ContextSpecificTag(3))
        } else {
            tlvWriter.startArray(ContextSpecificTag(3))
            subjects.forEach { tlvWriter.put(AnonymousTag, it) }
            tlvWriter.endArray()
        }
        // The SDK's struct writes its targets list or null here; this stub always writes null.
        tlvWriter.putNull(ContextSpecificTag(4))
        tlvWriter.put(ContextSpecificTag(254), fabricIndex)
        tlvWriter.endStructure()
    }

    companion object {
        fun fromTlv(tlvTag: Tag, tlvReader: TlvReader): AccessControlClusterAccessControlEntryStruct {
            tlvReader.enterStructure(tlvTag)
            val privilege = tlvReader.getUInt(ContextSpecificTag(1))
            val authMode = tlvReader.getUInt(ContextSpecificTag(2))
            val subjects = if (tlvReader.isNull()) {
                tlvReader.getNull(ContextSpecificTag(3))
                null
            } else {
                tlvReader.enterArray(ContextSpecificTag(3))
                val list = mutableListOf<ULong>()
                while (!tlvReader.isEndOfContainer()) list.add(tlvReader.getULong(AnonymousTag))
                tlvReader.exitContainer()
                list
            }
            tlvReader.getNull(ContextSpecificTag(4))
            val fabricIndex = tlvReader.getUInt(ContextSpecificTag(254))
            tlvReader.exitContainer()
            return AccessControlClusterAccessControlEntryStruct(privilege, authMode, subjects, fabricIndex)
        }
    }
}
