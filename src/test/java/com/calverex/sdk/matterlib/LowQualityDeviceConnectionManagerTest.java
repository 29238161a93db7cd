/*
 * Checks that LowQualityDeviceConnectionManager brings back a device whose first connection
 * failed. The device is commissioned while unreachable, added through FabricInfoManager and seen
 * offline. It is then made reachable, an mDNS resolve answer for its operational service is
 * delivered through the shadow NsdManager, and the device must come online. Beforehand, the active
 * network is made to report Wi-Fi.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import chip.devicecontroller.ChipDeviceController;

import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matter.presenter.FabricInfoManager;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class LowQualityDeviceConnectionManagerTest extends MatterHome {
    @Test
    public void unreachableDeviceIsResolvedAgainAndReconnected() throws Exception {
        MatterHome.initFabric();
        // Clears whatever earlier tests left in the manager, so only this device is tracked.
        LowQualityDeviceConnectionManager.getInstance().clearAll();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The shadow ConnectivityManager now reports the active network with Wi-Fi transport, so
        // code that inspects the active network sees Wi-Fi.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        ChipDeviceController.Device flaky = ChipDeviceController.device(3100, 1234);
        // The device is made unreachable before it is commissioned into node 0x31, so the first
        // connect from addAndConnectDevice fails.
        flaky.reachable = false;
        flaky.commissionInto(ChipControllerManager.getInstance().getMainDeviceController(), 0x31);
        ThingMatterDeviceBean bean = new ThingMatterDeviceBean();
        bean.setDevId("flaky");
        bean.setFabricId(MatterHome.FABRIC_ID);
        bean.setNodeId(0x31);

        FabricInfoManager.getInstance().addAndConnectDevice(bean);
        MatterHome.settle();
        assertFalse(ThingMatterDeviceConnectManager.INSTANCE.isOnline("flaky"));

        flaky.reachable = true;
        NsdServiceInfo service = new NsdServiceInfo();
        // The service name is built from the compressed id of the home fabric and node 0x31, so it
        // names exactly this device's operational service.
        service.setServiceName(ThingMatterDeviceConnectManager.operationalName(
                ChipControllerManager.getInstance().getCompressedFabricId(MatterHome.FABRIC_ID), 0x31));
        service.setServiceType(NsdResolver.OPERATIONAL_TYPE);
        service.setHost(InetAddress.getByName("192.168.1.31"));
        service.setPort(5540);
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        Shadows.shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(service);
        MatterHome.settle();

        assertTrue(ThingMatterDeviceConnectManager.INSTANCE.isOnline("flaky"));
    }
}
