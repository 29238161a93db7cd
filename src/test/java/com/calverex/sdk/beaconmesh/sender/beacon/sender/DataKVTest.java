/*
 * Stores an int, a long and a string through DataKV and reads each back with a default of the same
 * type. It checks one value directly in the beacon_business_data preferences file, then clears the
 * store so that every read falls back to its default.
 */
package com.calverex.sdk.beaconmesh.sender.beacon.sender;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataKVTest {
    @Test
    public void valuesAreStoredInTheBeaconStoreUntilCleared() {
        DataKV.INSTANCE.saveV("seq", 5);
        // The long is beyond the int range, so this checks that longs keep all their digits.
        DataKV.INSTANCE.saveV("time", 1700000000000L);
        DataKV.INSTANCE.saveV("key", "abc");
        assertEquals(5, DataKV.INSTANCE.getV("seq", 0));
        assertEquals(1700000000000L, DataKV.INSTANCE.getV("time", 0L));
        assertEquals("abc", DataKV.INSTANCE.getV("key", ""));
        assertEquals("abc", RuntimeEnvironment.getApplication()
                .getSharedPreferences("beacon_business_data", Context.MODE_PRIVATE).getString("key", null));

        DataKV.INSTANCE.clear();
        assertEquals(-1, DataKV.INSTANCE.getV("seq", -1));
        assertEquals("none", DataKV.INSTANCE.getV("key", "none"));
    }
}
