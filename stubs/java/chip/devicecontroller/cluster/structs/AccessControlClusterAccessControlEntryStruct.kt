// Part of the Matter controller stand-in (see ChipDeviceController): the AccessControl entry
// struct in its TLV form (privilege 1, authMode 2, subjects 3, targets 4, fabricIndex 254);
// targets are not carried.
package chip.devicecontroller.cluster.structs

import com.calverex.sdk.matterlib.dqbpdbq
import com.calverex.sdk.matterlib.pppppqd
import com.calverex.sdk.matterlib.pqqqbbp
import com.calverex.sdk.matterlib.qpbpqpq

class AccessControlClusterAccessControlEntryStruct(val privilege: UInt, val authMode: UInt, val subjects: List<ULong>?, val fabricIndex: UInt) {
    override fun toString() = "AccessControlEntry {privilege: $privilege, authMode: $authMode, subjects: $subjects, fabricIndex: $fabricIndex}"

    override fun equals(other: Any?) = other is AccessControlClusterAccessControlEntryStruct && other.toString() == toString()

    override fun hashCode() = toString().hashCode()

    fun toTlv(tlvTag: dqbpdbq, tlvWriter: pqqqbbp) {
        tlvWriter.startStructure(tlvTag)
        tlvWriter.pdqppqb(qpbpqpq(1), privilege)
        tlvWriter.pdqppqb(qpbpqpq(2), authMode)
        if (subjects == null) {
            tlvWriter.putNull(qpbpqpq(3))
        } else {
            tlvWriter.startArray(qpbpqpq(3))
            subjects.forEach { tlvWriter.pdqppqb(dqbpdbq.ANONYMOUS, it) }
            tlvWriter.bppdpdq()
        }
        tlvWriter.putNull(qpbpqpq(4))
        tlvWriter.pdqppqb(qpbpqpq(254), fabricIndex)
        tlvWriter.bppdpdq()
    }

    companion object {
        fun fromTlv(tlvTag: dqbpdbq, tlvReader: pppppqd): AccessControlClusterAccessControlEntryStruct {
            tlvReader.bppdpdq(tlvTag)
            val privilege = tlvReader.getUInt(qpbpqpq(1))
            val authMode = tlvReader.getUInt(qpbpqpq(2))
            val subjects = if (tlvReader.pbbppqb()) {
                tlvReader.getNull(qpbpqpq(3))
                null
            } else {
                tlvReader.bppdpdq(qpbpqpq(3))
                val list = mutableListOf<ULong>()
                while (!tlvReader.isEndOfContainer()) list.add(tlvReader.dqdbbqp(dqbpdbq.ANONYMOUS))
                tlvReader.bppdpdq()
                list
            }
            tlvReader.getNull(qpbpqpq(4))
            val fabricIndex = tlvReader.getUInt(qpbpqpq(254))
            tlvReader.bppdpdq()
            return AccessControlClusterAccessControlEntryStruct(privilege, authMode, subjects, fabricIndex)
        }
    }
}
