/*
 * Drives HomeCacheModel against a local cloud server that answers each API from the example JSON.
 * It then checks what reached the SDK's data caches, the preferences and the server's record of
 * calls. Answers arrive through callbacks on the main looper, so await polls that looper. Local
 * writes run on the SDK's single thread, so drainSingleThread must run before any preference is
 * read. One server serves the whole class, and setUp points the network at it and clears home
 * relations before each test, so that no test sees homes loaded by an earlier one.
 */
package com.calverex.sdk.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.cache.ThingHomeRelationCacheManager;
import com.calverex.smart.android.base.utils.PreferencesUtil;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.bean.RoomBean;
import com.calverex.smart.interior.api.IAppTorleVoPlugin;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.device.bean.GroupRespBean;
import com.calverex.smart.sdk.bean.DeviceBean;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class HomeCacheModelTest {
    /**
     * The example answers are read once for the class server, and again, edited, by the
     * partial-batch test and by ProductPanelInfoCacheTest.
     */
    static final String EXAMPLE = "stubs/host/cloud-example.json";
    private static CloudServer cloud;
    private HomeCacheModel model;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(Paths.get(EXAMPLE));
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    @Before
    public void setUp() {
        // The app has started the SDK; its requests go to the stand-in.
        ThingSmartNetWork.setBaseUrl(cloud.url());
        // Relations live in a singleton shared across tests; clearing them means each test builds
        // the home from the cloud or from preferences, not from memory left by another test.
        ThingHomeRelationCacheManager.getInstance().clearRelation();
        model = new HomeCacheModel(RuntimeEnvironment.getApplication());
    }

    /** Waits for the first answer, which comes on the main looper. */
    static Object await(List<Object> answers) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, each running whatever the main looper
        // has queued; if nothing arrived, get(0) throws IndexOutOfBoundsException and the test
        // fails there.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.get(0);
    }

    /** Waits until the SDK's single thread has run what was queued on it. */
    static void drainSingleThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind any earlier writes; if it has not run within five
        // seconds, assertTrue fails the test.
        ThingExecutor.getInstance().executeSingleThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static <T> HomeOperationCallback<T> into(List<Object> answers) {
        // Both outcomes go into the same list so a test can await either; a failure becomes the
        // text "failure " plus the code, which assertEquals compares directly.
        return new HomeOperationCallback<T>() {
            public void onSuccess(T result) {
                answers.add(result);
            }

            public void onFailure(String code, String message) {
                answers.add("failure " + code);
            }
        };
    }

    private HomeBean loadHome() throws Exception {
        List<Object> answers = new ArrayList<>();
        model.getHomeDetail(7001, into(answers));
        return (HomeBean) await(answers);
    }

    private static List<String> ids(List<? extends DeviceBean> devices) {
        return devices.stream().map(d -> d.devId).collect(Collectors.toList());
    }

    @Test
    public void homeDetailIsParsedIntoTheCachesAndFoundByTheDpParser() throws Exception {
        // A saved list already holding home 7002 makes the later check find home 7001 added at
        // index 1, beside it, rather than the list being replaced.
        PreferencesUtil.set("s_home_list", "[{\"gid\": 7002}]");
        HomeBean home = loadHome();
        assertEquals("Lakeside", home.name);
        // Devices in home display order, rooms with their own orders, groups linked to room 1.
        assertEquals(Arrays.asList("node1", "cam1", "plug1", "lamp1"), ids(home.deviceList));
        RoomBean livingRoom = home.getRooms().get(0);
        assertEquals(Arrays.asList("node1", "lamp1"), ids(livingRoom.deviceList));
        // Group 501 is linked to the first room, and the group cache checked below lists lamp1 as
        // its member.
        assertEquals(501L, livingRoom.groupList.get(0).id);
        assertEquals(Arrays.asList("plug1"), ids(home.getRooms().get(1).deviceList));
        assertEquals(Arrays.asList("shared1"), ids(home.sharedDeviceList));
        assertEquals(Arrays.asList("mesh1", "sig1"), home.meshList.stream().map(m -> m.meshId).collect(Collectors.toList()));
        GroupRespBean group = ThingHomeSdk.getDataInstance().getGroupRespBean(501);
        assertEquals("c001", group.getLocalId());
        assertEquals("mesh1", group.getMeshId());
        assertEquals(Arrays.asList("lamp1"), ids(ThingHomeSdk.getDataInstance().getDeviceBeanList(501)));

        // The second batch reached the devices, and the dp parser finds the product.
        DeviceRespBean lamp = ThingHomeSdk.getDataInstance().getDevRespBean("lamp1");
        assertEquals(1765000000000L, lamp.getDeviceBizPropBean().getCloudConnectLastUpdateTime());
        assertEquals(1700, lamp.getProductRefBean().i18nTime);
        assertEquals("switch_led", lamp.getProductStandardConfig().functionSchemaList.get(0).standardCode);
        // The plugin's update takes the cached lamp1 bean; getAllDp giving dp ids 1 and 3 shows
        // the product's schema was found for it.
        List<String> dpIds = PluginManager.service(IAppTorleVoPlugin.class).update(ThingHomeSdk.getDataInstance().getDeviceBean("lamp1"))
                .getAllDp().stream().map(dp -> dp.getDpId()).collect(Collectors.toList());
        assertEquals(Arrays.asList("1", "3"), dpIds);
        // The server keeps each request by API name; the home detail request carried gid 7001.
        assertEquals(7001, cloud.calls("thing.m.home.detail").get(0).getLongValue("gid"));

        // The payload, the home list (beside the home kept before) and the home's detail are kept locally.
        drainSingleThread();
        assertEquals(7001, JSON.parseObject(PreferencesUtil.getString("s_home_data_v17001"), ThingListDataBean.class).getHomeResponseBean().getGid());
        assertEquals(7001, JSON.parseArray(PreferencesUtil.getString("s_home_list")).getJSONObject(1).getLongValue("gid"));
        assertEquals("Lakeside", JSON.parseObject(PreferencesUtil.getString("s_home_detail7001")).getString("name"));
    }

    @Test
    public void deviceListIsRefreshedAndTheHomeLoadsFromItsLocalCopies() throws Exception {
        // loadHome fills the caches, and the drain saves the payload that the refresh then
        // updates.
        loadHome();
        drainSingleThread();
        List<Object> answers = new ArrayList<>();
        List<Boolean> secondary = new ArrayList<>();
        // HomeComposeCallback reports the result together with whether the secondary request
        // succeeded; both go into lists and are checked after await.
        model.refreshHomeDeviceList(7001, new HomeComposeCallback<Boolean>() {
            public void onComposed(Boolean result, boolean secondaryRequestSuccess) {
                secondary.add(secondaryRequestSuccess);
                answers.add(result);
            }

            public void onFailure(String code, String message) {
                answers.add("failure " + code);
            }
        });
        assertEquals(Boolean.TRUE, await(answers));
        assertEquals(Arrays.asList(true), secondary);
        assertEquals(300, ThingHomeSdk.getDataInstance().getDeviceBean("lamp1").dps.get("3"));
        // plug2 was not among the four devices loaded before, so finding it shows the refresh
        // answer reached the device cache.
        assertEquals(1765000600000L, ThingHomeSdk.getDataInstance().getDevRespBean("plug2").getDeviceBizPropBean().getCloudConnectLastUpdateTime());
        drainSingleThread();
        List<String> saved = ids(JSON.parseObject(PreferencesUtil.getString("s_home_data_v17001"), ThingListDataBean.class).getDeviceRespBeen());
        // The saved payload keeps its own device order, with plug2 added last, while the home
        // built from it is put in display order, as the next block checks.
        assertEquals(Arrays.asList("plug1", "node1", "cam1", "lamp1", "plug2"), saved);

        // With the home's detail kept, the home comes from it, devices with their products.
        answers.clear();
        model.getHomeDataFromLocal(7001, into(answers));
        HomeBean local = (HomeBean) await(answers);
        assertEquals(Arrays.asList("node1", "cam1", "plug1", "lamp1"), ids(local.deviceList));
        // The fourth device in display order, lamp1, carries its product bean, id pLamp.
        assertEquals("pLamp", local.deviceList.get(3).productBean.id);
        assertEquals("Lakeside", model.getHomeBeanFromLocalCompat(7001).name);

        // Without it, the kept payload is parsed again, the refreshed device included.
        PreferencesUtil.remove("s_home_detail7001");
        // Clearing the relations as well means the home cannot come from memory, so the kept
        // payload is the only source.
        ThingHomeRelationCacheManager.getInstance().clearRelation();
        answers.clear();
        model.getHomeDataFromLocal(7001, into(answers));
        assertTrue(ids(((HomeBean) await(answers)).deviceList).contains("plug2"));
        // getHomeBeanFromLocalCompat reads only the kept detail, so it gives null once that detail
        // is removed, even though getHomeDataFromLocal still answered.
        assertNull(model.getHomeBeanFromLocalCompat(7001));

        // With neither, an empty home.
        answers.clear();
        model.getHomeDataFromLocal(7002, into(answers));
        // Home 7002 has nothing kept, so the answer is a success with an empty HomeBean whose id
        // is 0, not a failure.
        assertEquals(0, ((HomeBean) await(answers)).getHomeId());
    }

    @Test
    public void aMissingSecondBatchStillComposesAndAFailedFirstBatchFails() throws Exception {
        // A copy of the example is edited below and served by its own server, so the class server
        // stays unchanged.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(EXAMPLE))));
        // With no answer for the biz prop list, the second batch fails; the home is still
        // composed, and secondaryRequestSuccess comes back false.
        data.remove("thing.m.device.biz.prop.list");
        // The home's entry in the relations names no rooms: they come from the home's detail.
        data.getJSONObject("thing.m.home.relation").getJSONObject("result").getJSONObject("relation")
                .getJSONArray("1").getJSONObject(0).put("children", new JSONObject());
        try (CloudServer partial = CloudServer.start(data.toJSONString())) {
            // The network now points at the partial server; setUp points it back before the next
            // test.
            ThingSmartNetWork.setBaseUrl(partial.url());
            List<Object> answers = new ArrayList<>();
            List<Boolean> secondary = new ArrayList<>();
            model.composeHomeDetail(7001, new HomeComposeCallback<HomeBean>() {
                public void onComposed(HomeBean result, boolean secondaryRequestSuccess) {
                    secondary.add(secondaryRequestSuccess);
                    answers.add(result);
                }

                public void onFailure(String code, String message) {
                    answers.add("failure " + code);
                }
            });
            assertEquals("Lakeside", ((HomeBean) await(answers)).name);
            assertEquals(Arrays.asList(false), secondary);
            // Group 501 still lists lamp1, so the room links came from the home detail even though
            // the relation names no rooms.
            assertEquals(Arrays.asList("lamp1"), ids(ThingHomeSdk.getDataInstance().getDeviceBeanList(501)));

            // Replacing the relation answer with an error makes the first batch fail; both
            // getHomeDetail and refreshHomeDeviceList then report its code, HOME_GONE, through
            // onFailure.
            partial.put("thing.m.home.relation", "{\"errorCode\": \"HOME_GONE\", \"errorMsg\": \"no such home\"}");
            answers.clear();
            model.getHomeDetail(7001, into(answers));
            assertEquals("failure HOME_GONE", await(answers));
            answers.clear();
            model.refreshHomeDeviceList(7001, into(answers));
            assertEquals("failure HOME_GONE", await(answers));
        }
    }
}
