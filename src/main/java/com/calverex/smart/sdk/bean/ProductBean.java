/*
 * Schema data sits in the nested SchemaInfo, which DeviceBean.getSchemaMap reads through
 * schemaInfo and which may be null. Shortcut holds the switch and display dps and their texts. Its
 * displayMsgs starts as an empty map, while every other field starts as null, 0 or false.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.android.device.bean.SchemaBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A product (one version of it): its dp schema and the dps that its panel shows first. */
public class ProductBean {
    public String id;
    public String ver;
    public SchemaInfo schemaInfo;
    public Shortcut shortcut;
    /** A battery device that sleeps: the app keeps no link to it. */
    public boolean lowPower;
    /** A gateway that carries sub-devices. */
    public boolean gateway;

    public String getId() {
        return id;
    }

    public static class SchemaInfo {
        /** JSON array of SchemaExt. */
        public String schemaExt;
        /** By dp id. */
        public Map<String, SchemaBean> schemaMap;
    }

    public static class Shortcut {
        /**
         * switchDps holds several switch dp ids and switchDp holds one, both as numbers, while
         * displayDps and quickOpDps hold strings.
         */
        public List<Integer> switchDps;
        public int switchDp;
        /** Display texts by key, such as "quickop_dp_switch_1". */
        public HashMap<String, String> displayMsgs = new HashMap<>();
        public List<String> displayDps;
        public List<String> quickOpDps;

        public HashMap<String, String> getDisplayMsgs() {
            return displayMsgs;
        }
    }
}
