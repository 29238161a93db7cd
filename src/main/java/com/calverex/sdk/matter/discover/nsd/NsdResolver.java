/*
 * Browses the local network for Matter operational services and resolves each one by name to a
 * host address and port, handing the result to an NsdServiceListener. start registers one
 * discovery listener whose finds are resolved at once for ThingMatterDeviceConnectManager. reset
 * stops that listener and clears the field so start can register again. Both are synchronized on
 * the single shared instance, so two browses are never registered together.
 */
package com.calverex.sdk.matter.discover.nsd;

import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matterlib.NsdServiceListener;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.ThingBaseSdk;

/** Finds and resolves Matter operational nodes ("_matter._tcp") with Android's NSD. */
public final class NsdResolver {
    public static final String OPERATIONAL_TYPE = "_matter._tcp";
    private static final String TAG = "thing_matter NsdResolver";
    private static final NsdResolver INSTANCE = new NsdResolver();
    /**
     * Non-null exactly while a browse is registered; it makes repeat calls to start do nothing and
     * lets reset do nothing when no browse runs.
     */
    private NsdManager.DiscoveryListener discovery;

    public static NsdResolver getInstance() {
        return INSTANCE;
    }

    private static NsdManager manager() {
        return ThingBaseSdk.getApplication().getSystemService(NsdManager.class);
    }

    /** Browses for operational nodes; each found is resolved for the connect manager. */
    public synchronized void start(Application application) {
        if (discovery != null) {
            return;
        }
        discovery = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo info) {
                // Each found service is resolved by its service name, which is the same name the
                // connect manager keys its devices by.
                resolve(info.getServiceName(), ThingMatterDeviceConnectManager.INSTANCE);
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                L.i(TAG, "lost " + info.getServiceName());
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                L.w(TAG, "discovery failed: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
        application.getSystemService(NsdManager.class).discoverServices(OPERATIONAL_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    /** Stops browsing. */
    public synchronized void reset() {
        if (discovery != null) {
            // NsdManager throws IllegalArgumentException for a listener that is not registered,
            // for example after discovery failed to start; the field is still cleared below so a
            // later start works.
            try {
                manager().stopServiceDiscovery(discovery);
            } catch (IllegalArgumentException e) {
                L.w(TAG, "discovery was not running: " + e.getMessage());
            }
            discovery = null;
        }
    }

    /** Resolves the node's service name ("FABRIC-NODE") to its address. */
    public void resolve(String operationalName, NsdServiceListener listener) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(operationalName);
        service.setServiceType(OPERATIONAL_TYPE);
        // A new ResolveListener on every call, because NsdManager does not take one listener for
        // two requests at the same time.
        manager().resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                listener.onResolveFailed(operationalName, "resolve failed: " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                // Forwards the name that was asked for, not the resolved one, along with domain
                // "local", the host as a textual IP or null, the port, the TXT attributes, and ttl
                // and flags of 0.
                listener.handleServiceResolve(operationalName, OPERATIONAL_TYPE, "local",
                        info.getHost() == null ? null : info.getHost().getHostAddress(), info.getPort(),
                        info.getAttributes(), 0, 0);
            }
        });
    }
}
