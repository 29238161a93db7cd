/*
 * Message envelope with a protocol number, type, sender, target, sequence number and version, plus
 * a list of device status entries and an optional extension map. The extension map stays null
 * until putExt adds its first entry, and toString prints all eight fields.
 */
package com.calverex.sdk.yu.bean;

import androidx.annotation.Keep;

import com.calverex.sdk.yu.api.bean.YuChannelDevStatusBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class YuMessage {
    /**
     * 协议号
     */
    public int protocol;
    /**
     * 消息类型
     */
    public String type;

    /**
     * 消息发送方
     */
    public String from;

    /**
     * 序列号
     */
    public long seq;
    public String target;

    /**
     * 协议版本号
     */
    public int v;

    /**
     * 协议扩展字段
     */
    public Map<String, Object> ext;

    /**
     * 协议数据
     */
    public List<YuChannelDevStatusBean> data;

    /**
     * Leaves from, target, data and ext null and seq and v zero.
     */
    public YuMessage(int protocol, String type) {
        this.protocol = protocol;
        this.type = type;
    }

    public YuMessage() {
    }

    /**
     * Creates the HashMap lazily, so a message with no extensions keeps ext null; a repeated key
     * overwrites the earlier value.
     */
    public void putExt(String key, Object value) {

        if (ext == null) {
            ext = new HashMap<>();
        }
        ext.put(key, value);
    }

    @Override
    public String toString() {
        return "YuMessage{" +
                "protocol=" + protocol +
                ", type='" + type + '\'' +
                ", from='" + from + '\'' +
                ", target='" + target + '\'' +
                ", seq=" + seq +
                ", v=" + v +
                ", data=" + data +
                ", ext=" + ext +
                '}';
    }
}
