/*
 * Last step of the ACL write chain: given the device's AccessControl cluster, it packs the cloud
 * ACL subjects of the originating request into CASE entries for the fabric index read earlier and
 * writes them as the device's ACL attribute. The request's device bean, ACL list and result
 * callback are reached through indexCallback. A failure before the write is reported to that
 * result callback with an error code.
 */
package com.calverex.sdk.matter.presenter;

import androidx.annotation.Nullable;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipStructs;

import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matter.model.bean.DeviceACLInfo;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.List;

public class AclWriteCallback
        implements ChipClusterHelper.ClusterCallback<ChipClusters.AccessControlCluster> {

    /**
     * The FabricIndexCallback that led here; its request supplies the device bean, the ACL list
     * and the caller's result callback.
     */
    public final FabricIndexCallback indexCallback;
    /**
     * Fabric index read from the device by FabricIndexCallback; it is stamped on every entry
     * written below.
     */
    public final int fabricIndex;

    public AclWriteCallback(FabricIndexCallback indexCallback, int fabricIndex) {
        this.indexCallback = indexCallback;
        this.fabricIndex = fabricIndex;
    }

    @Override
    public void onCluster(@Nullable ChipClusters.AccessControlCluster accessControlCluster) {
        if (accessControlCluster != null) {
            L.i(
                    FabricInfoManager.LOG_TAG,
                    "getConnectedDevicePointer success "
                            + indexCallback.request.bean.getDevId());
            // A device controller must exist for the bean's fabric id; without one nothing is
            // written and 3028 is reported.
            if (ChipControllerManager.getInstance()
                            .getController(indexCallback.request.bean.getFabricId())
                    == null) {
                L.e(FabricInfoManager.LOG_TAG, "writeAcl deviceController is null.");
                if (indexCallback.request.callback != null) {
                    indexCallback.request.callback.onError("3028", "deviceController is null.");
                }
                return;
            }
            // Entry capacity is 0x40 subjects when isThingMatter is true and 0x04 otherwise.
            final int subjectsPerEntry;
            if (indexCallback.request.bean.isThingMatter()) {
                subjectsPerEntry = 0x40;
            } else {
                subjectsPerEntry = 0x04;
            }
            ArrayList<ChipStructs.AccessControlClusterAccessControlEntryStruct> aclList =
                    new ArrayList<>();
            int count = 0;
            // Starts null but is always assigned before use, because i = 0 of every DeviceACLInfo
            // opens a new entry first.
            ArrayList<Long> mutableSubjects = null;
            ArrayList<Long> allSubjects = new ArrayList<>();
            outer:
            for (DeviceACLInfo info :
                    indexCallback.request.aclInfoList) {
                int privilege = info.privilege;
                List<Long> subjects = info.subjects;
                for (int i = 0; i < subjects.size(); i++) {
                    // start a new entry for every `subjectsPerEntry` subjects
                    if (i % subjectsPerEntry == 0) {
                        // count spans all DeviceACLInfo items, so the MAX_ACL_ENTRY_COUNT cap
                        // applies to the whole write. Example with capacity 0x04: one item with 10
                        // subjects opens entries at i = 0, 4 and 8 holding 4, 4 and 2 subjects. A
                        // further item would need a fourth entry, so the loops stop and its
                        // subjects are neither written nor added to allSubjects.
                        if (++count > FabricInfoManager.MAX_ACL_ENTRY_COUNT) {
                            L.w(FabricInfoManager.LOG_TAG, "ACL entry exhausted.");
                            break outer;
                        }
                        mutableSubjects = new ArrayList<>();
                        ChipStructs.AccessControlClusterAccessControlEntryStruct entry =
                                new ChipStructs.AccessControlClusterAccessControlEntryStruct(
                                        privilege,
                                        MatterClustersOperate.AUTH_MODE_CASE,
                                        mutableSubjects,
                                        null,
                                        fabricIndex);
                        aclList.add(entry);
                    }
                    Long cloudNodeId = subjects.get(i);
                    mutableSubjects.add(cloudNodeId);
                    allSubjects.add(cloudNodeId);
                }
            }
            // Only the entries built above are written. AclWriteResultCallback receives this
            // callback, every subject that was placed in an entry, and the cluster.
            accessControlCluster.writeAclAttribute(
                    new AclWriteResultCallback(
                            AclWriteCallback.this, allSubjects, accessControlCluster),
                    aclList);
        } else {
            // A null cluster ends the chain here with 3036.
            L.e(FabricInfoManager.LOG_TAG, "connect device failed.");
            if (indexCallback.request.callback != null) {
                indexCallback.request.callback.onError("3036", "connect device failed.");
            }
        }
    }
}
