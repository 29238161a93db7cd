package chip.devicecontroller.cluster.eventstructs

import chip.devicecontroller.cluster.structs.AccessControlClusterAccessControlEntryStruct
import com.calverex.sdk.bluetooth.b
import com.calverex.sdk.matterlib.dqbpdbq
import com.calverex.sdk.matterlib.pppppqd
import com.calverex.sdk.matterlib.pqqqbbp
import com.calverex.sdk.matterlib.qpbpqpq
import kotlin.UInt
import kotlin.ULong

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
   * Fields are written in tag order 1, 2, 3, 4, 254, which is the order fromTlv reads them back;
   * reordering either side breaks decoding.
   */
  fun toTlv(tlvTag: dqbpdbq, tlvWriter: pqqqbbp) {
    // null-checks the arguments and opens the structure under tlvTag
    b.x(tlvTag, "tlvTag", tlvWriter, "tlvWriter", tlvTag)

    if (adminNodeID != null) {
      tlvWriter.pdqppqb(qpbpqpq(TAG_ADMIN_NODE_I_D), adminNodeID)
    } else {
      // An absent value still takes its slot through b.t rather than being skipped, and fromTlv
      // detects it with pbbppqb.
      b.t(TAG_ADMIN_NODE_I_D, tlvWriter)
    }

    if (adminPasscodeID != null) {
      tlvWriter.pdqppqb(qpbpqpq(TAG_ADMIN_PASSCODE_I_D), adminPasscodeID)
    } else {
      b.t(TAG_ADMIN_PASSCODE_I_D, tlvWriter)
    }

    tlvWriter.pdqppqb(qpbpqpq(TAG_CHANGE_TYPE), changeType)

    if (latestValue != null) {
      latestValue.toTlv(qpbpqpq(TAG_LATEST_VALUE), tlvWriter)
    } else {
      b.t(TAG_LATEST_VALUE, tlvWriter)
    }

    tlvWriter.pdqppqb(qpbpqpq(TAG_FABRIC_INDEX), fabricIndex)
    // Ends the structure opened by b.x, so it must stay after the last field.
    tlvWriter.bppdpdq()
  }
  companion object {
    private const val TAG_ADMIN_NODE_I_D = 1
    private const val TAG_ADMIN_PASSCODE_I_D = 2
    private const val TAG_CHANGE_TYPE = 3
    private const val TAG_LATEST_VALUE = 4
    /**
     * Fabric index uses tag 254, not 5; writer and reader must use these same constants.
     */
    private const val TAG_FABRIC_INDEX = 254

    fun fromTlv(tlvTag: dqbpdbq, tlvReader: pppppqd): AccessControlClusterAccessControlEntryChangedEvent {
      tlvReader.bppdpdq(tlvTag)
      
      val adminNodeID = if (tlvReader.pbbppqb()) {
        b.s(TAG_ADMIN_NODE_I_D, tlvReader)
        null
      } else {
        tlvReader.dqdbbqp(qpbpqpq(TAG_ADMIN_NODE_I_D))
      }

      val adminPasscodeID = if (tlvReader.pbbppqb()) {
        b.s(TAG_ADMIN_PASSCODE_I_D, tlvReader)
        null
      } else {
        b.q(TAG_ADMIN_PASSCODE_I_D, tlvReader)
      }

      // changeType and fabricIndex are not nullable and are read without the pbbppqb check.
      val changeType = b.a(TAG_CHANGE_TYPE, tlvReader).toUInt()

      val latestValue = if (tlvReader.pbbppqb()) {
        b.s(TAG_LATEST_VALUE, tlvReader)
        null
      } else {
        AccessControlClusterAccessControlEntryStruct.fromTlv(qpbpqpq(TAG_LATEST_VALUE), tlvReader)
      }

      val fabricIndex = b.C(TAG_FABRIC_INDEX, tlvReader).toUInt()
      tlvReader.bppdpdq()

      return AccessControlClusterAccessControlEntryChangedEvent(adminNodeID, adminPasscodeID, changeType, latestValue, fabricIndex)
    }
  }
}
