/*
 * Fetches the home's detail in one request. On merge, it copies the home, device, group, mesh and
 * beacon lists into the shared payload and leaves every other field to the other fetchers.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;

/** The home, its devices, groups and meshes, and what others share with its user. */
public class HomeInfoFetcher extends HomeFetcher {
    private ThingListDataBean detail;

    public HomeInfoFetcher(HomeRemoteRepository repository, long homeId) {
        super(repository, homeId);
    }

    @Override
    protected void fetch() {
        detail = take(repository.getHomeDetail(homeId));
    }

    @Override
    protected void mergeInto(ThingListDataBean data) {
        // These assignments overwrite whatever a fetcher merged earlier put in the same fields.
        data.homeResponseBean = detail.homeResponseBean;
        data.deviceRespBeen = detail.deviceRespBeen;
        data.deviceRespShareList = detail.deviceRespShareList;
        data.groupBeen = detail.groupBeen;
        data.groupRespShareList = detail.groupRespShareList;
        data.meshBeen = detail.meshBeen;
        data.sigMeshBeen = detail.sigMeshBeen;
        data.beacons = detail.beacons;
    }
}
