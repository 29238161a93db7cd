/*
 * Records one doorbell call: its device id, message id, call type, a cid, a time value, and flags
 * for answered by self, answered by other and canceled. Every field has its own setter with no
 * checks, so the three flags are not kept mutually exclusive, and a new instance has null strings,
 * time 0 and all flags false.
 */
package com.calverex.smart.android.camera.sdk.bean;

public class ThingDoorBellCallModel {
    private String cid;
    private String type;
    private String devId;
    private String messageId;
    /**
     * A plain long with no unit set or checked in this class.
     */
    private long time;
    private boolean answeredBySelf;
    private boolean answeredByOther;
    private boolean canceled;

    /**
     * Leaves cid out, so two calls that differ only in cid print the same; unset string fields
     * print as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ThingDoorBellCallModel{type='");
        sb.append(type);
        sb.append('\'');
        sb.append(", devId='");
        sb.append(devId);
        sb.append('\'');
        sb.append(", messageId='");
        sb.append(messageId);
        sb.append('\'');
        sb.append(", time=");
        sb.append(time);
        sb.append(", answeredBySelf=");
        sb.append(answeredBySelf);
        sb.append(", answeredByOther=");
        sb.append(answeredByOther);
        sb.append(", canceled=");
        sb.append(canceled);
        sb.append('}');
        return sb.toString();
    }

    public String getCid() {
        return cid;
    }

    public String getDevId() {
        return devId;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public boolean isAnsweredByOther() {
        return answeredByOther;
    }

    public boolean isAnsweredBySelf() {
        return answeredBySelf;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Setting one answered flag does not clear the other answered flag or canceled; a caller that
     * needs a single outcome has to set all three.
     */
    public void setAnsweredByOther(boolean answeredByOther) {
        this.answeredByOther = answeredByOther;
    }

    public void setAnsweredBySelf(boolean answeredBySelf) {
        this.answeredBySelf = answeredBySelf;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
