/*
 * Holds the inputs for one device commissioning run: setup payload, discovery or connect result,
 * space id, token, timeout, Wi-Fi ssid and password, gateway id and an attach flag. Instances are
 * made only through the nested Builder, whose build() passes itself to the private constructor,
 * which copies each builder field. The object has no setters, so its fields are not reassigned
 * after construction. Builder methods return the builder so calls chain. Any field never set keeps
 * its Java default (null, 0 or false), except the timeout, which keeps 100000.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.sdk.matter.activator.SetupPayload;

import java.io.Serializable;

/**
 * configure the device parameters required for the network parameters
 *
 *
 */
public class CommissioningParameters implements Serializable {
    private SetupPayload setupPayload;

    /**
     * MDNS or BLE
     */
    @Deprecated
    private DiscoveryResult discoveryResult;

    /**
     * result of connecting the device
     */
    private ConnectResult connectResult;

    private long spaceId;

    private String token;

    /**
     * milliseconds
     */
    private long timeOut = 100000;

    private String ssid;

    private String password;

    private String gwId;


    /**
     * Read through isAttachToMatter() and filled from the builder's atm value, so it is false
     * unless atm(true) was called.
     */
    private boolean isAttachToMatter;

    public boolean isAttachToMatter() {
        return isAttachToMatter;
    }

    /**
     * Private, so Builder.build() is the only way to create an instance. It copies every builder
     * field one to one, and the builder's atm becomes isAttachToMatter. The timeOut field
     * initializer is always overwritten here by the builder's own value.
     */
    private CommissioningParameters(Builder builder) {
        setupPayload = builder.setupPayload;
        discoveryResult = builder.discoveryResult;
        connectResult = builder.connectResult;
        spaceId = builder.spaceId;
        token = builder.token;
        timeOut = builder.timeOut;
        ssid = builder.ssid;
        password = builder.password;
        gwId = builder.gwId;
        isAttachToMatter = builder.atm;
    }


    @Override
    public String toString() {
        // This string leaves out connectResult, gwId and the attach flag, and masks the token and
        // the password, which are secrets.
        return "CommissioningParameters{" +
                "setupPayload=" + setupPayload +
                ", discoveryResult=" + discoveryResult +
                ", spaceId=" + spaceId +
                ", token=" + (token == null ? null : "'***'") +
                ", timeOut=" + timeOut +
                ", ssid='" + ssid + '\'' +
                ", password=" + (password == null ? null : "'***'") +
                '}';
    }

    public static final class Builder {
        private SetupPayload setupPayload;
        @Deprecated
        private DiscoveryResult discoveryResult;
        private ConnectResult connectResult;
        private long spaceId;
        private String token;
        /**
         * Starts at the outer field's 100000, so an unset timeout reaches callers as 100000.
         */
        private long timeOut = 100000;
        private String ssid;
        private String password;
        private String gwId;
        /**
         * Named atm here but feeds isAttachToMatter on the built object.
         */
        private boolean atm = false;

        public Builder() {
        }

        public Builder setupPayload(SetupPayload val) {
            setupPayload = val;
            return this;
        }

        public Builder discoveryResult(DiscoveryResult val) {
            discoveryResult = val;
            return this;
        }

        /**
         * Unlike the other builder methods, its name differs from the field it sets; the value
         * comes back through getConnectResult().
         */
        public Builder connectDeviceResult(ConnectResult connectResult) {
            this.connectResult = connectResult;
            return this;
        }

        public Builder spaceId(long val) {
            spaceId = val;
            return this;
        }

        public Builder token(String val) {
            token = val;
            return this;
        }

        /**
         * milliseconds
         */
        public Builder timeOut(long val) {
            // Any long is accepted, including zero or negative values, and passed through
            // unchanged.
            timeOut = val;
            return this;
        }

        public Builder ssid(String val) {
            ssid = val;
            return this;
        }

        public Builder password(String val) {
            password = val;
            return this;
        }

        public Builder gwId(String val) {
            gwId = val;
            return this;
        }

        public Builder atm(boolean atm) {
            this.atm = atm;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values. A builder can therefore
         * be changed and built again without altering objects built earlier.
         */
        public CommissioningParameters build() {
            return new CommissioningParameters(this);
        }
    }

    public ConnectResult getConnectResult() {
        return connectResult;
    }

    public DiscoveryResult getDiscoveryResult() {
        return discoveryResult;
    }

    public String getGwId() {
        return gwId;
    }

    public String getPassword() {
        return password;
    }

    public SetupPayload getSetupPayload() {
        return setupPayload;
    }

    public long getSpaceId() {
        return spaceId;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Value is in milliseconds; it is 100000 (100 seconds) when the builder's timeOut was never
     * called.
     */
    public long getTimeOut() {
        return timeOut;
    }

    public String getToken() {
        return token;
    }


}
