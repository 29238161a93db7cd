/*
 * Collects one request's settings; Business.send reads them all through the getters to build the
 * request body.
 */
package com.calverex.smart.android.network;

import java.util.LinkedHashMap;
import java.util.Map;

/** One cloud request: the API name and version, and the data posted with it. */
public class ThingApiParams {
    private final String apiName;
    private final String apiVersion;
    private boolean sessionRequire;
    /**
     * Stays 0 until setGid is called.
     */
    private long gid;
    /**
     * A LinkedHashMap keeps keys in the order they were put, and putting an existing key replaces
     * its value.
     */
    private final Map<String, Object> postData = new LinkedHashMap<>();
    private final Map<String, Object> getData = new LinkedHashMap<>();

    public ThingApiParams(String apiName, String apiVersion) {
        // Without the flag, no session is required.
        this(apiName, apiVersion, false);
    }

    public ThingApiParams(String apiName, String apiVersion, boolean sessionRequire) {
        this.apiName = apiName;
        this.apiVersion = apiVersion;
        this.sessionRequire = sessionRequire;
    }

    public void putPostData(String key, Object value) {
        postData.put(key, value);
    }

    public void putGetData(String key, Object value) {
        getData.put(key, value);
    }

    public void setSessionRequire(boolean sessionRequire) {
        this.sessionRequire = sessionRequire;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public boolean isSessionRequire() {
        return sessionRequire;
    }

    public long getGid() {
        return gid;
    }

    /**
     * The live maps are returned, so changes made through them reach the request.
     */
    public Map<String, Object> getPostData() {
        return postData;
    }

    public Map<String, Object> getGetData() {
        return getData;
    }
}
