/*
 * Bean holding the id that the token search reports for a device.
 */
package com.calverex.smart.interior.device.bean;

/** A device that came online with its token: its id. */
public class GwDevResp {
    public String gwId;

    public String getGwId() {
        return gwId;
    }
}
