/*
 * Plain record of one fabric a device is registered in: root public key, vendor id, fabric id,
 * node id, label, fabric index and a current flag. Numeric fields are boxed, so null can mark a
 * value that was not supplied. The five-argument constructor leaves rootPublicKey null, and no
 * constructor sets isCurrent, so it starts false.
 */
package com.calverex.smart.sdk.bean;

import java.util.Arrays;

/**
 * 配网注册到家庭的fabric信息，包括root cert,vendor id ,fabric id,subject node id and fabric label
 */
public class OperationalFabricInfo {

    /**
     * 根证书公钥
     */
    public byte[] rootPublicKey;

    /**
     * 注网证vendor id
     */
    public Integer vendorId;

    /**
     * fabric id
     */
    public Long fabricId;

    /**
     * 节点id
     */
    public Long nodeId;

    /**
     * vendor 自定义字串
     */
    public String label;

    /**
     * 注册到家庭的序号
     */
    public Integer fabricIndex;

    /**
     * Not set by any constructor; callers assign it after creation.
     */
    public boolean isCurrent;

    @Override
    public String toString() {
        // The key bytes print as a bracketed list of signed decimal values, or as null when the
        // key is absent.
        return "OperationalFabricInfo{" +
                "rootPublicKey=" + Arrays.toString(rootPublicKey) +
                ", vendorId=" + vendorId +
                ", fabricId=" + fabricId +
                ", nodeId=" + nodeId +
                ", label='" + label + '\'' +
                ", fabricIndex=" + fabricIndex +
                ", isCurrent=" + isCurrent +
                '}';
    }

    public OperationalFabricInfo(Integer vendorId, Long fabricId, Long nodeId, String label, Integer fabricIndex) {
        this.vendorId = vendorId;
        this.fabricId = fabricId;
        this.nodeId = nodeId;
        this.label = label;
        this.fabricIndex = fabricIndex;
    }

    /**
     * Keeps a reference to the passed array itself, so later changes to that array show through
     * rootPublicKey.
     */
    public OperationalFabricInfo(byte[] rootPublicKey, Integer vendorId, Long fabricId, Long nodeId, String label, Integer fabricIndex) {
        this.rootPublicKey = rootPublicKey;
        this.vendorId = vendorId;
        this.fabricId = fabricId;
        this.nodeId = nodeId;
        this.label = label;
        this.fabricIndex = fabricIndex;
    }

    public OperationalFabricInfo() {
    }
}
