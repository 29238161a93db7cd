/*
 * Groups a device uuid with a counter, an encrypted data string and a flag for node id reuse. All
 * fields are public and start null or false, and the counter is kept as a string rather than a
 * number.
 */
package com.calverex.smart.sdk.bean;

import java.io.Serializable;

public class UuidInfo implements Serializable {
    /**
     * uuid
     */
    public String uuid;

    /**
     * 计数器
     */
    public String counter;

    /**
     * 加密数据
     */
    public String encryptedData;

    /**
     * 节点 ID 再利用标志
     */
    public boolean nodeIdReuseFlag;

    @Override
    public String toString() {
        return "UuidInfo{" +
                "uuid='" + uuid + '\'' +
                ", counter='" + counter + '\'' +
                ", encryptedData='" + encryptedData + '\'' +
                ", nodeIdReuseFlag=" + nodeIdReuseFlag +
                '}';
    }
}
