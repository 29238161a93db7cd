/*
 * Encodes an event inside an anonymous outer structure under context tag 0, writes a plain field
 * under tag 1 after it, and decodes the event. Equal toString output shows that every field, the
 * null one included, survived. Reading tag 1 afterwards shows that fromTlv read exactly the
 * event's own structure and left the reader on the next element.
 */
package chip.devicecontroller.cluster.eventstructs

import chip.devicecontroller.cluster.structs.AccessControlClusterAccessControlEntryStruct
import org.junit.Assert.assertEquals
import org.junit.Test
import matter.tlv.AnonymousTag
import matter.tlv.ContextSpecificTag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter

class AccessControlClusterAccessControlEntryChangedEventTest {
    @Test
    fun eventRoundTripsAndTheReaderLeavesItsStructure() {
        val entry = AccessControlClusterAccessControlEntryStruct(3u, 2u, listOf(153uL), 1u)
        val event = AccessControlClusterAccessControlEntryChangedEvent(1uL, null, 1u, entry, 1u)
        val writer = TlvWriter()
        writer.startStructure(AnonymousTag)
        event.toTlv(ContextSpecificTag(0), writer)
        writer.put(ContextSpecificTag(1), 42u)
        writer.endStructure()

        val reader = TlvReader(writer.getEncoded())
        reader.enterStructure(AnonymousTag)
        val decoded = AccessControlClusterAccessControlEntryChangedEvent.fromTlv(ContextSpecificTag(0), reader)

        assertEquals(event.toString(), decoded.toString())
        assertEquals(42u, reader.getUInt(ContextSpecificTag(1)))
    }
}
