/*
 * Public-field bean for the gateway's protocol 205 answer: an action, the gateway id, sub-device
 * ids and results. The two lists are matched by index, so retLs.get(1) is the result for
 * cids.get(1).
 */
package com.calverex.smart.interior.device.confusebean;

import java.util.List;

/** A Zigbee gateway's answer (protocol 205) to a scene change: the result for each sub-device. */
public class MQ_205_AddZigbeeSceneBean {
    public Integer action;
    /** The gateway. */
    public String devId;
    public List<String> cids;
    /** The result for each of cids, in order. */
    public List<Integer> retLs;
}
