/*
 * Calls the a_2 helpers with fixed inputs and checks what the test expects back: the ApiParams
 * fields and post data, the text appended to a StringBuilder, the log entry under tag Tag, a
 * boolean result, and an exception's string form.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calverex.smart.android.base.ApiParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class A2Test {
    @Test
    public void buildsApiParamsAndLogLines() {
        ApiParams b = a_2.b("m.api", "1.0", "devId", "d1");
        assertEquals("m.api", b.getApiName());
        assertEquals("d1", b.getPostData().get("devId"));
        ApiParams c = a_2.c("m.api", "2.0", true, 42L);
        assertTrue(c.isSessionRequire());
        assertEquals(42L, c.getGid());
        // The 3 given with count must be stored in post data as an Integer, because assertEquals
        // compares it against the boxed int 3.
        a_2.j(c, "name", "n", 3, "count");
        assertEquals(3, c.getPostData().get("count"));

        StringBuilder sb = new StringBuilder("saved ");
        a_2.A(sb, "home", "Tag");
        assertEquals("saved home", sb.toString());
        // ShadowLog keeps every android.util.Log call, so the first entry under Tag must carry the
        // same text that was appended to the builder.
        assertEquals("saved home", ShadowLog.getLogsForTag("Tag").get(0).msg);
        assertTrue(a_2.v("a", "b", "Tag", ""));
        assertEquals("java.io.IOException: gone", a_2.w(new java.io.IOException("gone"), new StringBuilder()));
    }
}
