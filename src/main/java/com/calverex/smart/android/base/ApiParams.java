/*
 * Adds nothing to ThingApiParams: both constructors pass the API name, the version and,
 * optionally, the session flag straight to the parent.
 */
package com.calverex.smart.android.base;

import com.calverex.smart.android.network.ThingApiParams;

public class ApiParams extends ThingApiParams {
    public ApiParams(String apiName, String apiVersion) {
        super(apiName, apiVersion);
    }

    public ApiParams(String apiName, String apiVersion, boolean sessionRequire) {
        super(apiName, apiVersion, sessionRequire);
    }
}
