/*
 * Holds a space's SigMesh bean with its device ids; the set is stored as given, not copied, so
 * later changes to it show through.
 */
package com.calverex.sdk.yu.bean;

import com.calverex.smart.sdk.bean.SigMeshBean;

import java.util.Set;

/** A business space: its mesh and the devices in it. */
public class SpaceInfo {
    private final SigMeshBean meshBean;
    private final Set<String> devIds;

    public SpaceInfo(SigMeshBean meshBean, Set<String> devIds) {
        this.meshBean = meshBean;
        this.devIds = devIds;
    }

    public SigMeshBean getMeshBean() {
        return meshBean;
    }

    public Set<String> getDevIds() {
        return devIds;
    }
}
