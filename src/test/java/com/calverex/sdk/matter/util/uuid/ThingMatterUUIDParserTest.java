/*
 * Checks that ThingMatterUUIDParser decodes a hex-encoded TLV structure into the fields of
 * UuidInfo and answers null for input that is not hex.
 */
package com.calverex.sdk.matter.util.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calverex.smart.sdk.bean.UuidInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThingMatterUUIDParserTest {
    @Test
    public void uuidPayloadIsDecodedIntoItsFields() {
        // {16: "abc", 17: 5, 18: 0x01 0x02, 19: true} as a TLV structure
        UuidInfo info = ThingMatterUUIDParser.INSTANCE.parseUuidInfo("15301003616263241105301202010229131" + "8");

        assertEquals("abc", info.uuid);
        // The integer counter comes back as the string "5", and the byte string as the hex text
        // "0102".
        assertEquals("5", info.counter);
        assertEquals("0102", info.encryptedData);
        assertTrue(info.nodeIdReuseFlag);
        // Input that is not valid hex yields null rather than an exception.
        assertNull(ThingMatterUUIDParser.INSTANCE.parseUuidInfo("zz"));
    }
}
