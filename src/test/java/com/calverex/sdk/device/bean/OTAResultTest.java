/*
 * Checks the toString of both OTAResult kinds: Success shows its data, and Error shows its
 * exception as class name and message.
 */
package com.calverex.sdk.device.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;

public class OTAResultTest {
    @Test
    public void eachResultShowsItsKindAndContent() {
        assertEquals("Success[data=2.1.0]", new OTAResult.Success<>("2.1.0").toString());
        assertEquals("Error[exception=java.io.IOException: timeout]", new OTAResult.Error(new IOException("timeout")).toString());
    }
}
