/*
 * Checks HomeDataLocalCache, which keeps a list of homes in memory and writes it to a local copy
 * on the SDK's single thread. The test drains that thread before a fresh instance reads the copy.
 * Each new instance stands for a new process.
 */
package com.calverex.sdk.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calverex.sdk.home.bean.HomeResponseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HomeDataLocalCacheTest {
    private static HomeResponseBean home(long gid, String name) {
        HomeResponseBean home = new HomeResponseBean();
        home.gid = gid;
        home.name = name;
        return home;
    }

    private static List<String> names(List<HomeResponseBean> homes) {
        return homes.stream().map(h -> h.name).collect(Collectors.toList());
    }

    @Test
    public void homesArePutReadRemovedAndClearedInMemoryAndLocally() throws Exception {
        HomeDataLocalCache cache = new HomeDataLocalCache();
        cache.addOrReplaceHome(home(1, "A"));
        cache.addOrReplaceHome(home(2, "B"));
        // Adding gid 1 again replaces A where it stood, so the order stays A2 then B rather than B
        // then A2.
        cache.addOrReplaceHome(home(1, "A2"));
        assertEquals(Arrays.asList("A2", "B"), names(cache.getHomeList()));
        assertEquals("B", cache.getHome(2L).name);
        // Without the drain, the fresh instance could read the local copy before this write
        // reached it.
        HomeCacheModelTest.drainSingleThread();
        // A cache of a new process reads the local copy.
        assertEquals(Arrays.asList("A2", "B"), names(new HomeDataLocalCache().getHomeList()));

        // Removing the last home leaves none, here and locally.
        cache.removeHome(1L);
        cache.removeHome(2L);
        assertTrue(cache.getHomeList().isEmpty());
        HomeCacheModelTest.drainSingleThread();
        assertTrue(new HomeDataLocalCache().getHomeList().isEmpty());

        cache.resetHomeList(Collections.singletonList(home(3, "C")));
        HomeCacheModelTest.drainSingleThread();
        // clearHomes empties this instance's list, yet the next instance still finds C, which the
        // reset saved.
        cache.clearHomes();
        assertTrue(cache.getHomeList().isEmpty());

        // In a new process the first change is made to the saved list: an added home joins it, a
        // removed one stays gone, and a reset replaces it.
        HomeDataLocalCache next = new HomeDataLocalCache();
        next.addOrReplaceHome(home(4, "D"));
        assertEquals(Arrays.asList("C", "D"), names(next.getHomeList()));
        HomeCacheModelTest.drainSingleThread();
        next = new HomeDataLocalCache();
        next.removeHome(3L);
        assertEquals(Arrays.asList("D"), names(next.getHomeList()));
        HomeCacheModelTest.drainSingleThread();
        next = new HomeDataLocalCache();
        // A null list is taken as no homes and replaces the saved D.
        next.resetHomeList(null);
        assertTrue(next.getHomeList().isEmpty());
    }
}
