/*
 * Fetches the home's device list and then runs the parent's fetch, on the fetcher's thread. If the
 * device request fails, the fetch stops there: the parent's fetch is not run, and failure holds
 * the device answer.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.smart.interior.device.bean.DeviceRespBean;

import java.util.List;

/** The home's devices, with their products and the second batch. */
public class DeviceListFetcher extends ProductListFetcher {
    private List<DeviceRespBean> devices;

    public DeviceListFetcher(HomeRemoteRepository repository, long homeId) {
        super(repository, homeId);
    }

    @Override
    protected void fetch() {
        devices = take(repository.getDeviceList(homeId));
        if (devices != null) {
            super.fetch();
        }
    }

    @Override
    protected void mergeInto(ThingListDataBean data) {
        super.mergeInto(data);
        // Set after the parent's merge, so this list is the one left in data.
        data.deviceRespBeen = devices;
    }
}
