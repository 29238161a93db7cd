/*
 * Bean for a timeline piece that adds an AI code and its icon to the inherited start, end, play
 * time, type and event values. @Keep stops code shrinking from removing or renaming the class.
 */
package com.calverex.smart.camera.middleware.cloud.bean;

import util.TextUtils2;

import androidx.annotation.Keep;

@Keep
public class AITimePieceBean extends TimePieceBean {
    private String aiCode;
    private String aiCodeIcon;

    public String getAiCode() {
        return this.aiCode;
    }

    public String getAiCodeIcon() {
        return this.aiCodeIcon;
    }

    public void setAiCode(String aiCode) {
        this.aiCode = aiCode;
    }

    public void setAiCodeIcon(String aiCodeIcon) {
        this.aiCodeIcon = aiCodeIcon;
    }

    @Override
    public String toString() {
        // The text starts with "TimeBean{" rather than this class's name and lists the inherited
        // values first. The icon and the closing "'}" are handed to TextUtils2.appendAndBuild to
        // finish the string.
        StringBuilder sb = new StringBuilder();
        sb.append("TimeBean{start='");
        sb.append(getStartTime());
        sb.append("', end='");
        sb.append(getEndTime());
        sb.append("', playTime='");
        sb.append(getPlayTime());
        sb.append("', type='");
        sb.append(getType());
        sb.append("', event='");
        sb.append(isEvent());
        sb.append("', aiCode='");
        sb.append(this.aiCode);
        sb.append("', aiCodeIcon='");
        return TextUtils2.appendAndBuild(sb, this.aiCodeIcon, "'}");
    }
}
