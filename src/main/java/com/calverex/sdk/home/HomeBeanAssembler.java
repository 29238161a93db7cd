/*
 * Copies the cloud's home answer into a HomeBean: the id from getGid, the name and geo name, and
 * the rooms when the answer has them. Every other field stays as a new HomeBean has it.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.HomeResponseBean;
import com.calverex.smart.home.sdk.bean.HomeBean;

/** Makes a home as the SDK hands it on from the cloud's answer; its lists come from the relations. */
public final class HomeBeanAssembler {
    private HomeBeanAssembler() {
    }

    public static HomeBean toHomeBean(HomeResponseBean response) {
        HomeBean home = new HomeBean();
        home.homeId = response.getGid();
        home.name = response.name;
        home.geoName = response.geoName;
        if (response.rooms != null) {
            home.rooms = response.rooms;
        }
        return home;
    }
}
