/*
 * Receives mDNS results: browse results with their service types, ttl and flags; resolved services
 * with host, port and TXT records; and resolve failures by service name.
 */
package com.calverex.sdk.matterlib;

import java.util.Map;

/** Hears mDNS browse and resolve results. */
public interface NsdServiceListener {
    void onResolveFailed(String name, String error);

    void handleServiceBrowse(String[] serviceTypes, String resultData, long ttl, long flags);

    void handleServiceResolve(String name, String serviceType, String domain, String hostName, int port,
                              Map<String, byte[]> txtRecordMap, long ttl, long flags);
}
