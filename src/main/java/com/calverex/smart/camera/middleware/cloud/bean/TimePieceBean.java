/*
 * Holds one piece of cloud video, with its fields bound by name. @Keep stops code shrinking from
 * renaming or removing the class and its members.
 */
package com.calverex.smart.camera.middleware.cloud.bean;

import androidx.annotation.Keep;

/** A piece of cloud-stored video: its start and end, where play starts, in seconds, and its type. */
@Keep
public class TimePieceBean {
    private int startTime;
    private int endTime;
    private int playTime;
    private int type;
    private boolean event;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEvent() {
        return event;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }
}
