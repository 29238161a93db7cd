/*
 * Checks that PaseConnectionKeeper keeps the PASE session of a device being commissioned usable
 * while it runs, and that after stopKeeper the session lapses. Time on the main looper is advanced
 * through Robolectric. A readVendorAndProductId call over the session pointer shows whether the
 * session still works.
 */
package com.calverex.sdk.matter.presenter;

import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import chip.devicecontroller.ChipDeviceController;

import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.MatterHome;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaseConnectionKeeperTest extends MatterHome {
    /**
     * Turns the callback into a single value: the vendor id on success, or "error " followed by
     * the code.
     */
    private static Object readVendor(ChipDeviceController controller, long pointer) throws Exception {
        List<Object> answers = new ArrayList<>();
        MatterClustersOperate.readVendorAndProductId(controller, pointer, new IThingResultCallback<Integer>() {
            public void onSuccess(Integer vendorId) {
                answers.add(vendorId);
            }

            public void onError(String errorCode, String errorMessage) {
                answers.add("error " + errorCode);
            }
        });
        return MatterHome.await(answers);
    }

    /**
     * Advances the main looper's clock; for example 7.5 s becomes 7500 ms after the cast to long.
     */
    private static void idleFor(double seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test
    public void paseSessionIsKeptAliveUntilStopped() throws Exception {
        MatterHome.initFabric();
        ChipDeviceController.device(3701, 1234);
        MatterHome.connect(MatterHome.foundOverBle(0x81, 3701), 1234);
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        // The pointer identifies the PASE session to node 0x81 that connect opened; both the
        // keeper and the reads use it.
        long pointer = controller.getDeviceBeingCommissionedPointer(0x81);

        PaseConnectionKeeper.INSTANCE.startKeeper(pointer);
        // The three steps add up to 23.5 s, and the vendor id 0xFFF1, that is 65521, must still be
        // read at the end.
        idleFor(10);
        idleFor(7.5);
        idleFor(6);
        assertEquals(0xFFF1, readVendor(controller, pointer));

        PaseConnectionKeeper.INSTANCE.stopKeeper();
        // Without the keeper, 16 s of idle time is enough for the read to fail with error 3037.
        idleFor(16);
        assertEquals("error 3037", readVendor(controller, pointer));
    }
}
