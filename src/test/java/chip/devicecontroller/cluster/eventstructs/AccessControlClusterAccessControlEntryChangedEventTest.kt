package chip.devicecontroller.cluster.eventstructs

import chip.devicecontroller.cluster.structs.AccessControlClusterAccessControlEntryStruct
import com.calverex.sdk.matterlib.dqbpdbq
import com.calverex.sdk.matterlib.pppppqd
import com.calverex.sdk.matterlib.pqqqbbp
import com.calverex.sdk.matterlib.qpbpqpq
import org.junit.Assert.assertEquals
import org.junit.Test

class AccessControlClusterAccessControlEntryChangedEventTest {
    @Test
    fun eventRoundTripsAndTheReaderLeavesItsStructure() {
        val entry = AccessControlClusterAccessControlEntryStruct(3u, 2u, listOf(153uL), 1u)
        val event = AccessControlClusterAccessControlEntryChangedEvent(1uL, null, 1u, entry, 1u)
        val writer = pqqqbbp()
        writer.startStructure(dqbpdbq.ANONYMOUS)
        event.toTlv(qpbpqpq(0), writer)
        writer.pdqppqb(qpbpqpq(1), 42u)
        writer.bppdpdq()

        val reader = pppppqd(writer.getEncoded())
        reader.bppdpdq(dqbpdbq.ANONYMOUS)
        val decoded = AccessControlClusterAccessControlEntryChangedEvent.fromTlv(qpbpqpq(0), reader)

        assertEquals(event.toString(), decoded.toString())
        assertEquals(42u, reader.getUInt(qpbpqpq(1)))
    }
}
