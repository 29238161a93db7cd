/*
 * Checks how DefaultNetworkPriorityConfig ranks API names. Nothing is high priority until
 * ThingSmartNetWork enables it. Then built-in lists apply, and lists passed to setNetworkPriority
 * replace them entirely. The @After step turns the flag off and passes null lists, so the next
 * test starts from the built-in lists.
 */
package com.calverex.smart.android.network.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calverex.smart.android.network.ThingSmartNetWork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultNetworkPriorityConfigTest {
    @After
    public void reset() {
        ThingSmartNetWork.setEnableNetworkPriority(false);
        DefaultNetworkPriorityConfig.setNetworkPriority(null, null);
    }

    @Test
    public void ranksOnlyWhenEnabledAndConfiguredListsReplaceTheDefaults() {
        // With the flag off, even a built-in high-priority name ranks false.
        assertFalse(DefaultNetworkPriorityConfig.isHighPriorityApi("smartlife.m.product.info.get"));
        ThingSmartNetWork.setEnableNetworkPriority(true);
        assertTrue(DefaultNetworkPriorityConfig.isHighPriorityApi("smartlife.m.product.info.get"));
        assertTrue(DefaultNetworkPriorityConfig.isLowPriorityApi("m.hades.app.real.time.log"));
        // The built-in low-priority name is not also high.
        assertFalse(DefaultNetworkPriorityConfig.isHighPriorityApi("m.hades.app.real.time.log"));

        // The first list replaces the low-priority names and the second the high ones. The empty
        // low list drops the built-in low entry, and the built-in high name is no longer high.
        DefaultNetworkPriorityConfig.setNetworkPriority(List.of(), List.of("m.my.api"));
        assertTrue(DefaultNetworkPriorityConfig.isHighPriorityApi("m.my.api"));
        assertFalse(DefaultNetworkPriorityConfig.isHighPriorityApi("smartlife.m.product.info.get"));
        assertFalse(DefaultNetworkPriorityConfig.isLowPriorityApi("m.hades.app.real.time.log"));
    }
}
