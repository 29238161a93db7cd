/*
 * Hands out cluster objects on endpoint 0 of a node. Each is built on a device pointer from
 * ThingMatterDeviceConnectManager's operational session, and the callback gets null when no
 * session can be made. Every pointer handed out is remembered so that shutdown can release them
 * all in one pass.
 */
package com.calverex.sdk.matter.presenter;

import androidx.annotation.Nullable;

import chip.devicecontroller.ChipClusters;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.smart.android.common.utils.L;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;

/** A node's clusters on endpoint 0, over an operational session; null when the node can't be reached. */
public enum ChipClusterHelper {
    INSTANCE;
    /**
     * Device pointers given to callers. Duplicates collapse, and the concurrent set lets entries
     * be added while shutdown iterates without throwing.
     */
    private final Set<Long> sessions = ConcurrentHashMap.newKeySet();

    public interface ClusterCallback<T> {
        void onCluster(@Nullable T cluster);
    }

    /**
     * Shared by the typed getters: make turns the pointer into the cluster, so each getter differs
     * only in the constructor it passes.
     */
    private <T> void cluster(long fabricId, long nodeId, ClusterCallback<T> callback, LongFunction<T> make) {
        ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(fabricId, nodeId, new ConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                // Recorded before the callback runs, so shutdown releases the session even if the
                // caller keeps no reference to it.
                sessions.add(devicePointer);
                callback.onCluster(make.apply(devicePointer));
            }

            @Override
            public void onConnectionFailure(long id, String error) {
                L.w("thing_matter ChipClusterHelper", "node " + Long.toHexString(id) + " not reached: " + error);
                // The failure detail goes only to the log; callers get null and must treat the
                // node as unreachable.
                callback.onCluster(null);
            }
        });
    }

    public void getOperationalCredentialsCluster(long fabricId, long nodeId,
                                                 ClusterCallback<ChipClusters.OperationalCredentialsCluster> callback) {
        cluster(fabricId, nodeId, callback, ptr -> new ChipClusters.OperationalCredentialsCluster(ptr, 0));
    }

    public void getAccessControlCluster(long fabricId, long nodeId, ClusterCallback<ChipClusters.AccessControlCluster> callback) {
        cluster(fabricId, nodeId, callback, ptr -> new ChipClusters.AccessControlCluster(ptr, 0));
    }

    public void getGeneralCommissioningCluster(long fabricId, long nodeId,
                                               ClusterCallback<ChipClusters.GeneralCommissioningCluster> callback) {
        cluster(fabricId, nodeId, callback, ptr -> new ChipClusters.GeneralCommissioningCluster(ptr, 0));
    }

    public void getNetworkCommissioningCluster(long fabricId, long nodeId,
                                               ClusterCallback<ChipClusters.NetworkCommissioningCluster> callback) {
        cluster(fabricId, nodeId, callback, ptr -> new ChipClusters.NetworkCommissioningCluster(ptr, 0));
    }

    public void getAdministratorCommissioningCluster(long fabricId, long nodeId,
                                                     ClusterCallback<ChipClusters.AdministratorCommissioningCluster> callback) {
        cluster(fabricId, nodeId, callback, ptr -> new ChipClusters.AdministratorCommissioningCluster(ptr, 0));
    }

    /** Ends the sessions that the clusters were given on. */
    public void shutdown() {
        // Releases each remembered pointer once and then forgets them all, so a second shutdown
        // releases nothing.
        for (Long pointer : sessions) {
            MatterClustersOperate.releaseDevice(pointer);
        }
        sessions.clear();
    }
}
