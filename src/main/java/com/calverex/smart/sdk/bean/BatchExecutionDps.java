/*
 * Has public fields only; each command pairs one devId with its dps JSON.
 */
package com.calverex.smart.sdk.bean;

/** One command of a batch: dp values, as JSON by dp id, for a device. */
public class BatchExecutionDps {
    public String devId;
    public String dps;
}
