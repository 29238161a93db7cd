/*
 * Holds three bit masks (flag, capability and config) and tests single bits in them. The constants
 * are bit positions to pass to the tests, not mask values. Each test shifts its mask right by the
 * bit number and keeps the lowest bit.
 */
package com.calverex.smart.sdk.bean;

import java.io.Serializable;

/**
 * feature info
 * 
 *
 */
public class MatterFeatureInfo implements Serializable {
    
    /**
     * Positions, not masks: FLAG_BIT_2_GW is 2, which corresponds to the value 4 in flag.
     */
    public static final int FLAG_BIT_0_THREAD = 0;
    public static final int FLAG_BIT_1_WIFI = 1;
    public static final int FLAG_BIT_2_GW = 2;
    public static final int FLAG_BIT_3_BLE = 3;
    public static final int FLAG_BIT_7_BLE_ACTIVATED = 7;

    public static final int CAPABILITY_BIT_0_SUPPORT_5G = 0;
    
    public static final int CONFIG_FROM_MATTER_SUPPORT = 0;

    public int flag = 0;
    public int capability = 0;
    public int config = 0;

    public MatterFeatureInfo() {
    }

    /**
     * config is not printed.
     */
    @Override
    public String toString() {
        return "Info{" +
                "flag=" + flag +
                ", capability=" + capability +
                '}';
    }

    /**
     * 判断是否配网方式是否被支持。
     *
     * @param bit 对应的bit位
     */
    public boolean isFlagValueEnable(int bit) {
        // Example: with flag = 10 (binary 1010), bit 1 gives 10 >> 1 = 5, and 5 & 1 = 1, so the
        // result is true. Bit 0 gives 10 & 1 = 0, so false. Meaningful bits run from 0 to 31.
        return ((flag >> bit) & 0x01) > 0;
    }

    /**
     * 判断某个能力value是否支持。
     *
     * @param bit 对应的bit位
     */
    public boolean isCapabilityValueEnable(int bit) {
        return ((capability >> bit) & 0x01) > 0;
    }

    /**
     * 判断某个配置flag是否支持。
     *
     * @param bit 对应的bit位
     */
    public boolean isConfigEnable(int bit) {
        return ((config >> bit) & 0x01) > 0;
    }
}
