/*
 * Holds settings for one snapshot: output file name, a dictionary string, whether to save to the
 * phone album, and two integer modes, each stored and returned unchanged.
 */
package com.calverex.smart.android.camera.sdk.bean;

/**
 * 抓拍配置
 */
public class IPCSnapshotConfig {

    /**
     * The default name is the current time in milliseconds followed by a number from 0 to 99,
     * without zero padding; a time of 1000 and a random part of 7 give "10007.jpg".
     */
    private String fileName = System.currentTimeMillis() + "" + ((int) (Math.random() * 100)) + ".jpg";

    private String dictionary;

    /**
     * 抓拍保存在手机相册
     */
    private boolean saveToAlbum = true;

    private int mode;

    private int rotateMode;

    public String getDictionary() {
        return dictionary;
    }

    public String getFileName() {
        return fileName;
    }

    public int getMode() {
        return mode;
    }

    public int getRotateMode() {
        return rotateMode;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }

    public void setDictionary(String dictionary) {
        this.dictionary = dictionary;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setRotateMode(int rotateMode) {
        this.rotateMode = rotateMode;
    }

    public void setSaveToAlbum(boolean saveToAlbum) {
        this.saveToAlbum = saveToAlbum;
    }
}
