/*
 * Holds the inputs for a PASE session: setup PIN code, timeout, space id, discovery result and
 * gateway id. Only PASEParametersBuilder can create one, because the constructor and setters are
 * private. build() makes a fresh object and copies each builder field through those setters.
 * Values never given stay at Java defaults, so the timeout is 0 and the discovery result is null
 * unless set.
 */
package com.calverex.smart.sdk.bean;

import java.io.Serializable;

/**
 * pase parameters
 */
public class PASEParameters implements Serializable {
    private long setupPinCode;

    private long timeout;

    private long spaceId;

    private DiscoveryResult discoveryResult;

    private String gwId;

    /**
     * Private, so build() is the only creator. Every field holds its default until build() runs
     * the setters.
     */
    private PASEParameters() {
    }


    public static final class PASEParametersBuilder {
        private long setupPinCode;
        private long timeout;
        private long spaceId;
        private DiscoveryResult discoveryResult;
        private String gwId;

        public PASEParametersBuilder() {
        }

        public PASEParametersBuilder setupPinCode(long val) {
            setupPinCode = val;
            return this;
        }

        public PASEParametersBuilder timeout(long val) {
            timeout = val;
            return this;
        }

        public PASEParametersBuilder spaceId(long val) {
            spaceId = val;
            return this;
        }

        public PASEParametersBuilder discoveryResult(DiscoveryResult val) {
            discoveryResult = val;
            return this;
        }

        public PASEParametersBuilder gwId(String val) {
            gwId = val;
            return this;
        }

        /**
         * Each call returns a new object, so objects built earlier do not change when the builder
         * is reused.
         */
        public PASEParameters build() {
            PASEParameters PASEParameters = new PASEParameters();
            PASEParameters.setSetupPinCode(setupPinCode);
            PASEParameters.setTimeout(timeout);
            PASEParameters.setSpaceId(spaceId);
            PASEParameters.setDiscoveryResult(discoveryResult);
            PASEParameters.setGwId(gwId);
            return PASEParameters;
        }
    }

    /**
     * Private setters exist only for build(); once it returns, the object exposes getters alone.
     */
    private void setSetupPinCode(long setupPinCode) {
        this.setupPinCode = setupPinCode;
    }

    private void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    private void setSpaceId(long spaceId) {
        this.spaceId = spaceId;
    }

    private void setDiscoveryResult(DiscoveryResult discoveryResult) {
        this.discoveryResult = discoveryResult;
    }

    private void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public DiscoveryResult getDiscoveryResult() {
        return discoveryResult;
    }

    public String getGwId() {
        return gwId;
    }

    /**
     * Returned exactly as passed to setupPinCode; no range is applied.
     */
    public long getSetupPinCode() {
        return setupPinCode;
    }

    public long getSpaceId() {
        return spaceId;
    }

    public long getTimeout() {
        return timeout;
    }


}
