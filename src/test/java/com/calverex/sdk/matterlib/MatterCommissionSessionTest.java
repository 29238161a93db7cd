/*
 * Checks that a PASE connect through MatterCommissionSession answers exactly one error in two
 * cases: the setup pin is wrong, or no device has the discovered discriminator. answersOf starts a
 * connect with a 1-second timeout and advances the main looper by 2 seconds so that timeout can
 * fire. It then settles, so a late second answer would also show up in the returned list.
 */
package com.calverex.sdk.matterlib;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import chip.devicecontroller.ChipDeviceController;

import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.PASEParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatterCommissionSessionTest extends MatterHome {
    /** Every answer of a connect with a 1 s timeout, after 2 s. */
    private static List<Object> answersOf(DiscoveryResult found, long pin) throws Exception {
        List<Object> answers = new ArrayList<>();
        MatterCommissionSession.getInstance().connectDevice(new PASEParameters.PASEParametersBuilder().setupPinCode(pin)
                .timeout(1000).discoveryResult(found).build(), MatterHome.into(answers));
        // Advancing 2 s of looper time passes the 1000 ms timeout; the settle that follows leaves
        // room for any duplicate answer.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MatterHome.settle();
        return answers;
    }

    @Test
    public void aWrongPinOrAnAbsentDeviceAnswersItsErrorOnce() throws Exception {
        MatterHome.initFabric();
        // Registers the only device, with discriminator 3201 and pin 1234. The first case finds it
        // but uses pin 4321; the second uses discriminator 3299, which no device has, with the
        // right pin.
        ChipDeviceController.device(3201, 1234);
        List<Object> error = Collections.singletonList("error " + MatterCommissionSession.ERROR_CONNECT);

        assertEquals(error, answersOf(MatterHome.foundOverBle(0x21, 3201), 4321));
        assertEquals(error, answersOf(MatterHome.foundOverBle(0x22, 3299), 1234));
    }
}
