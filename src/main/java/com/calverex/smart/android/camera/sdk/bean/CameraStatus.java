/*
 * Holds four flags for a camera's state: connection in progress, connected, preview requested and
 * previewing. The setters are independent with no checks between them, so any combination can be
 * stored, and every flag starts false.
 */
package com.calverex.smart.android.camera.sdk.bean;

public class CameraStatus {
    private boolean isConnected;
    private boolean isDoingConnect;
    private boolean isPreview;
    private boolean isRequestPreview;

    /**
     * Prints the flags in the order connect-in-progress, connected, preview-requested, previewing,
     * which differs from the field declaration order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CameraStatus{isDoingConnect=");
        sb.append(isDoingConnect);
        sb.append(", isConnected=");
        sb.append(isConnected);
        sb.append(", isRequestPreview=");
        sb.append(isRequestPreview);
        sb.append(", isPreview=");
        sb.append(isPreview);
        sb.append('}');
        return sb.toString();
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public boolean isDoingConnect() {
        return this.isDoingConnect;
    }

    public boolean isPreview() {
        return this.isPreview;
    }

    public boolean isRequestPreview() {
        return this.isRequestPreview;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setDoingConnect(boolean isDoingConnect) {
        this.isDoingConnect = isDoingConnect;
    }

    public void setPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    public void setRequestPreview(boolean isRequestPreview) {
        this.isRequestPreview = isRequestPreview;
    }
}
