/*
 * The fields are public with no getters, so callers read and fill them directly.
 */
package com.calverex.sdk.matter.bean;

/** A fabric the app is on: its root and operational certificates (Base64), ids and owner (gid). */
public class FabricInfo {
    public String rcac;
    public String noc;
    public long fabricId;
    /** The app's node id on the fabric. */
    public long nodeId;
    public long ownerId;
}
