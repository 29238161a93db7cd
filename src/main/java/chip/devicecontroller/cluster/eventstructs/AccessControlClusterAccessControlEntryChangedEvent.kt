/*
 * Holds one access-control entry-change event and converts it to and from a TLV structure of five
 * context-tagged fields. toTlv writes the fields in tag order 1, 2, 3, 4, 254 and closes the
 * structure. fromTlv enters the structure under the same tag, reads the fields in that same order
 * and exits it. toString gives one tab-indented line per field.
 */
package chip.devicecontroller.cluster.eventstructs

import chip.devicecontroller.cluster.structs.AccessControlClusterAccessControlEntryStruct
import com.calverex.sdk.bluetooth.b
import kotlin.UInt
import kotlin.ULong
import matter.tlv.ContextSpecificTag
import matter.tlv.Tag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter

/**
 * changeType and fabricIndex are required; adminNodeID, adminPasscodeID and latestValue may be
 * null and come back as null after a round trip.
 */
class AccessControlClusterAccessControlEntryChangedEvent(val adminNodeID: ULong?, val adminPasscodeID: UInt?, val changeType: UInt, val latestValue: AccessControlClusterAccessControlEntryStruct?, val fabricIndex: UInt) {
  override fun toString(): String = buildString {
    append("AccessControlClusterAccessControlEntryChangedEvent {\n")
    append("\tadminNodeID : $adminNodeID\n")
    append("\tadminPasscodeID : $adminPasscodeID\n")
    append("\tchangeType : $changeType\n")
    append("\tlatestValue : $latestValue\n")
    append("\tfabricIndex : $fabricIndex\n")
    append("}\n")
  }

  /**
   * The write order must match fromTlv exactly, since the reader takes the elements one after
   * another in that order.
   */
  fun toTlv(tlvTag: Tag, tlvWriter: TlvWriter) {
    // null-checks the arguments and opens the structure under tlvTag
    b.x(tlvTag, "tlvTag", tlvWriter, "tlvWriter", tlvTag)

    if (adminNodeID != null) {
      tlvWriter.put(ContextSpecificTag(TAG_ADMIN_NODE_I_D), adminNodeID)
    } else {
      // An absent value still takes its slot through b.t rather than being skipped, and fromTlv
      // detects it with isNull.
      b.t(TAG_ADMIN_NODE_I_D, tlvWriter)
    }

    if (adminPasscodeID != null) {
      tlvWriter.put(ContextSpecificTag(TAG_ADMIN_PASSCODE_I_D), adminPasscodeID)
    } else {
      b.t(TAG_ADMIN_PASSCODE_I_D, tlvWriter)
    }

    // changeType and fabricIndex are written unconditionally as UInt values.
    tlvWriter.put(ContextSpecificTag(TAG_CHANGE_TYPE), changeType)

    if (latestValue != null) {
      // The nested struct writes its own structure under tag 4, so latestValue appears as a
      // structure inside this one.
      latestValue.toTlv(ContextSpecificTag(TAG_LATEST_VALUE), tlvWriter)
    } else {
      b.t(TAG_LATEST_VALUE, tlvWriter)
    }

    // The last field sits at tag 254 rather than 5, so tags 5 to 253 are unused in this structure.
    tlvWriter.put(ContextSpecificTag(TAG_FABRIC_INDEX), fabricIndex)
    // Closes the structure opened at the start of toTlv; every put above lands inside it.
    tlvWriter.endStructure()
  }
  /**
   * Tag numbers shared by toTlv and fromTlv; changing one side alone breaks the round trip.
   */
  companion object {
    private const val TAG_ADMIN_NODE_I_D = 1
    private const val TAG_ADMIN_PASSCODE_I_D = 2
    private const val TAG_CHANGE_TYPE = 3
    private const val TAG_LATEST_VALUE = 4
    private const val TAG_FABRIC_INDEX = 254

    /**
     * Expects the reader positioned at the element tagged tlvTag and consumes the whole structure,
     * including its end.
     */
    fun fromTlv(tlvTag: Tag, tlvReader: TlvReader): AccessControlClusterAccessControlEntryChangedEvent {
      tlvReader.enterStructure(tlvTag)
      
      // isNull inspects the next element; when it is null, b.s is called with the field's tag and
      // the field becomes null.
      val adminNodeID = if (tlvReader.isNull()) {
        b.s(TAG_ADMIN_NODE_I_D, tlvReader)
        null
      } else {
        tlvReader.getULong(ContextSpecificTag(TAG_ADMIN_NODE_I_D))
      }

      val adminPasscodeID = if (tlvReader.isNull()) {
        b.s(TAG_ADMIN_PASSCODE_I_D, tlvReader)
        null
      } else {
        b.q(TAG_ADMIN_PASSCODE_I_D, tlvReader)
      }

      // changeType and fabricIndex are not nullable and are read without the isNull check.
      val changeType = b.a(TAG_CHANGE_TYPE, tlvReader).toUInt()

      val latestValue = if (tlvReader.isNull()) {
        b.s(TAG_LATEST_VALUE, tlvReader)
        null
      } else {
        AccessControlClusterAccessControlEntryStruct.fromTlv(ContextSpecificTag(TAG_LATEST_VALUE), tlvReader)
      }

      // fabricIndex is read through b.C and converted with toUInt, the same way changeType is.
      val fabricIndex = b.C(TAG_FABRIC_INDEX, tlvReader).toUInt()
      // Leaves the structure so that the caller's reader is positioned after it.
      tlvReader.exitContainer()

      return AccessControlClusterAccessControlEntryChangedEvent(adminNodeID, adminPasscodeID, changeType, latestValue, fabricIndex)
    }
  }
}
