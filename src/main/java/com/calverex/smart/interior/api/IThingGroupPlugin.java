/*
 * Gives the group cache's home data store and a group object for a group id.
 */
package com.calverex.smart.interior.api;

import com.calverex.smart.home.sdk.ThingHomeDataStore;
import com.calverex.smart.sdk.api.IThingGroup;

public interface IThingGroupPlugin {
    ThingHomeDataStore getGroupCacheInstance();

    IThingGroup newGroupInstance(long groupId);
}
