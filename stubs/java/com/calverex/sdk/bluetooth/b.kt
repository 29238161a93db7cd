// Stand-in for the helpers that the Matter TLV codec's generated struct code calls under a short
// name (see com/calverex/sdk/matterlib/MatterTlv.kt): argument checks and a context tag's null
// and number elements.
package com.calverex.sdk.bluetooth

import com.calverex.sdk.matterlib.dqbpdbq
import com.calverex.sdk.matterlib.pppppqd
import com.calverex.sdk.matterlib.pqqqbbp
import com.calverex.sdk.matterlib.qpbpqpq

object b {
    /** Checks that the tag and the writer were given, then starts the structure under the tag. */
    fun x(tag: dqbpdbq?, tagName: String, writer: pqqqbbp?, writerName: String, structureTag: dqbpdbq) {
        requireNotNull(tag) { "$tagName is null" }
        requireNotNull(writer) { "$writerName is null" }.startStructure(structureTag)
    }

    fun t(tag: Int, writer: pqqqbbp) = writer.putNull(qpbpqpq(tag))

    fun s(tag: Int, reader: pppppqd) = reader.getNull(qpbpqpq(tag))

    fun q(tag: Int, reader: pppppqd): UInt = reader.getUInt(qpbpqpq(tag))

    fun a(tag: Int, reader: pppppqd): UByte = reader.getUByte(qpbpqpq(tag))

    fun C(tag: Int, reader: pppppqd): UByte = reader.getUByte(qpbpqpq(tag))
}
