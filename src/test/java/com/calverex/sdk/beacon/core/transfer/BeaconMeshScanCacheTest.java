/*
 * Exercises the shared scan cache, which keeps device beans, node ids, pair keys and pre-request
 * pair keys per MAC address.
 */
package com.calverex.sdk.beacon.core.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.calverex.smart.android.blemesh.bean.SearchDeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconMeshScanCacheTest {
    @Test
    public void entriesAreKeptByMacInAnyFormUntilRemoved() {
        BeaconMeshScanCache cache = BeaconMeshScanCache.INSTANCE;
        SearchDeviceBean bulb = new SearchDeviceBean();
        bulb.setMacAdress("aa:bb:cc:dd:ee:01");
        bulb.setMeshAddress(7);
        cache.addSearchDeviceBean(bulb);
        cache.addNodeId("aa:bb:cc:dd:ee:01", 7);
        cache.addPairKey("AABBCCDDEE01", "pk1");
        cache.setPreReqMeshId("mesh1");
        cache.addPreReqPairKey("aa:bb:cc:dd:ee:01", "pre1");

        // Lookups match a MAC whatever its case and colons: stored in lower case with colons, it
        // is found in upper case or bare, and the pair key works the other way round.
        assertSame(bulb, cache.get("AA:BB:CC:DD:EE:01"));
        assertEquals(7, cache.getNodeId("aabbccddee01"));
        assertEquals("pk1", cache.getPairKey("aa:bb:cc:dd:ee:01"));

        cache.remove("AA:BB:CC:DD:EE:01");
        assertNull(cache.get("AABBCCDDEE01"));
        // A removed node id reads back as 0.
        assertEquals(0, cache.getNodeId("AABBCCDDEE01"));
        assertNull(cache.getPairKey("AABBCCDDEE01"));
        // remove leaves pre-request pair keys in place; clearCache drops them and resets the
        // pre-request mesh id to an empty string.
        assertEquals("pre1", cache.getPreReqPairKey("AABBCCDDEE01"));

        cache.clearCache();
        assertNull(cache.getPreReqPairKey("AABBCCDDEE01"));
        assertEquals("", cache.getPreReqMeshId());
    }
}
