package com.calverex.sdk.matter.activator;

import com.calverex.smart.sdk.bean.MatterQrCodeInfo;
import com.calverex.smart.sdk.enums.DiscoveryCapability;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Used to define the data obtained from the scanning code.
 */
public class SetupPayload implements Serializable {
    /**
     * Matter's version of the payload
     */
    public int version;

    /**
     * vendor id
     */
    public int vendorId;
    /**
     * product id
     */
    public int productId;
    /**
     * static manual code
     */
    public String manualCode;
    /**
     * Discriminative setting code (setupPasscode)
     */
    public long setupPinCode;
    /**
     * Parameters of some optional data
     */
    public Map<Integer, MatterQrCodeInfo> optionalQrCodeInfoMap;
    /**
     * Communication modes supported by Matter
     */
    public Set<DiscoveryCapability> discoveryCapabilities = new HashSet<>();
    /**
     * Used to store discriminator values and distinguish between long and short forms
     */
    public Discriminator discriminator;
    /**
     * gwId is the only field with a setter. toString prints it in quotes, so an unset value shows
     * as 'null'.
     */
    public String gwId;
    /**
     * Commissioning flow
     */
    public int commissioningFlow;

    /**
     * Discriminator value and whether it is the short form
     */
    public static class Discriminator implements Serializable {
        /**
         * value is read together with shortDiscriminator. Under the Matter standard, a short
         * discriminator holds only 4 bits (0–15), while the long form holds 12 bits (0–4095).
         */
        public int value;
        public boolean shortDiscriminator;

        public Discriminator() {
        }

        @Override
        public String toString() {
            return "Discriminator{" +
                    "value=" + value +
                    ", shortDiscriminator=" + shortDiscriminator +
                    '}';
        }
    }

    /**
     * Fields start at their defaults: numbers are 0, optionalQrCodeInfoMap and discriminator are
     * null, and only discoveryCapabilities is a non-null empty set.
     */
    public SetupPayload() {
    }

    @Override
    public String toString() {
        // The output includes manualCode and setupPinCode.
        return "SetupPayload{" +
                "version=" + version +
                ", vendorId=" + vendorId +
                ", productId=" + productId +
                ", manualCode=" + manualCode +
                ", setupPinCode=" + setupPinCode +
                ", optionalQrCodeInfoMap=" + optionalQrCodeInfoMap +
                ", discoveryCapabilities=" + discoveryCapabilities +
                ", discriminator=" + discriminator +
                ", gwId='" + gwId + '\'' +
                ", commissioningFlow=" + commissioningFlow +
                '}';
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }
}
