/*
 * A public-field record of one LAN device; the getters cover only id, version and active.
 */
package com.calverex.smart.android.hardware.bean;

/** A device on the LAN as its broadcast tells it: id, address, protocol version, activation state and abilities. */
public class HgwBean {
    public String gwId;
    public String ip;
    public String version;
    public int active;
    /** Ability bits; bit 0: a gateway that carries Matter and Thread commands. */
    public int proAbility;

    public String getGwId() {
        return gwId;
    }

    public String getVersion() {
        return version;
    }

    public int getActive() {
        return active;
    }

    @Override
    public String toString() {
        // proAbility is left out of this text.
        return "HgwBean{gwId='" + gwId + "', ip='" + ip + "', version='" + version + "', active=" + active + '}';
    }
}
