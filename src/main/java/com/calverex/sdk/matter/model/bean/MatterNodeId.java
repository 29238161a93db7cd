/*
 * Plain holder for a single cloud-allocated node id.
 */
package com.calverex.sdk.matter.model.bean;

/** A node id that the cloud allocated. */
public class MatterNodeId {
    public long nodeId;
}
