package com.calverex.smart.android.hardware.bean;

/** A device on the LAN as its broadcast tells it: id, address, protocol version and activation state. */
public class HgwBean {
    public String gwId;
    public String ip;
    public String version;
    public int active;

    public String getGwId() {
        return gwId;
    }

    public int getActive() {
        return active;
    }

    @Override
    public String toString() {
        return "HgwBean{gwId='" + gwId + "', ip='" + ip + "', version='" + version + "', active=" + active + '}';
    }
}
