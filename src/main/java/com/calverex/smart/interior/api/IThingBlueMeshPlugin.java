package com.calverex.smart.interior.api;

import com.calverex.smart.home.sdk.ThingHomeDataStore;

public interface IThingBlueMeshPlugin {
    ThingHomeDataStore getMeshInstance();

    ThingHomeDataStore getSigMeshInstance();
}
