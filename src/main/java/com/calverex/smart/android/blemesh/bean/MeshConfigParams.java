/*
 * Collects nine mesh configuration values (mesh id, uuid, node id, product key, version, device
 * key, MAC, options and a list of module maps) in a Builder and copies them into an object that
 * exposes only getters. Callers chain the Builder setters, each returning the same builder, then
 * call build(), which goes through the public two-argument constructor into the private one.
 * Values are copied once at build time, so later setter calls on the Builder do not change an
 * object already built, though the modules list is shared by reference.
 */
package com.calverex.smart.android.blemesh.bean;

import java.util.List;
import java.util.Map;

public class MeshConfigParams {
    private String deviceKey;
    private String mac;
    private String meshId;
    private List<Map<String, Object>> modulesList;
    private String nodeId;
    private String options;
    private String productKey;
    private String uuid;
    private String ver;

    /**
     * Reads every value through the Builder's static getters; any value never set on the builder
     * comes through as null.
     */
    private MeshConfigParams(Builder builder) {
        this.meshId = Builder.getMeshId2(builder);
        this.uuid = Builder.getUuid2(builder);
        this.nodeId = Builder.getNodeId2(builder);
        this.productKey = Builder.getProductKey2(builder);
        this.ver = Builder.getVer2(builder);
        this.deviceKey = Builder.getDeviceKey2(builder);
        this.mac = Builder.getMac2(builder);
        this.options = Builder.getOptions2(builder);
        this.modulesList = Builder.getModulesList2(builder);
    }

    /**
     * The int argument is ignored, and build() passes 0; because this constructor is public, code
     * outside build() can also create an instance from a builder.
     */
    public MeshConfigParams(Builder builder, int i) {
        this(builder);
    }

    public String getDeviceKey() {
        return this.deviceKey;
    }

    public String getMac() {
        return this.mac;
    }

    public String getMeshId() {
        return this.meshId;
    }

    public List<Map<String, Object>> getModulesList() {
        return this.modulesList;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public String getOptions() {
        return this.options;
    }

    public String getProductKey() {
        return this.productKey;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getVer() {
        return this.ver;
    }

    /**
     * Each setter stores its value as given, with no null or format checks, and returns this, so
     * calls chain in any order and a repeated setter keeps the last value.
     */
    public static class Builder {
        private String deviceKey;
        private String mac;
        private String meshId;
        private List<Map<String, Object>> modulesList;
        private String nodeId;
        private String options;
        private String productKey;
        private String uuid;
        private String ver;

        /**
         * The outer constructor reads each builder field through these static getters, which take
         * the builder as a parameter.
         */
        public static String getDeviceKey2(Builder builder) {
            return builder.deviceKey;
        }

        public static String getMac2(Builder builder) {
            return builder.mac;
        }

        public static String getMeshId2(Builder builder) {
            return builder.meshId;
        }

        /**
         * Returns a raw List, which the outer constructor assigns to its typed field as an
         * unchecked conversion.
         */
        public static List getModulesList2(Builder builder) {
            return builder.modulesList;
        }

        public static String getNodeId2(Builder builder) {
            return builder.nodeId;
        }

        public static String getOptions2(Builder builder) {
            return builder.options;
        }

        public static String getProductKey2(Builder builder) {
            return builder.productKey;
        }

        public static String getUuid2(Builder builder) {
            return builder.uuid;
        }

        public static String getVer2(Builder builder) {
            return builder.ver;
        }

        /**
         * Each call makes a new object from the builder's current values, and all objects built
         * this way share the same modulesList reference.
         */
        public MeshConfigParams build() {
            return new MeshConfigParams(this, 0);
        }

        public Builder setDeviceKey(String deviceKey) {
            this.deviceKey = deviceKey;
            return this;
        }

        public Builder setMac(String mac) {
            this.mac = mac;
            return this;
        }

        public Builder setMeshId(String meshId) {
            this.meshId = meshId;
            return this;
        }

        /**
         * Stores the caller's list itself, so later changes to that list show through
         * getModulesList() of every built object.
         */
        public Builder setModulesList(List<Map<String, Object>> modulesList) {
            this.modulesList = modulesList;
            return this;
        }

        public Builder setNodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder setOptions(String options) {
            this.options = options;
            return this;
        }

        public Builder setProductKey(String productKey) {
            this.productKey = productKey;
            return this;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setVer(String ver) {
            this.ver = ver;
            return this;
        }
    }
}
