/*
 * Lists the cipher choices for a decrypted stream, each with the level number that decryptHead
 * returns, an algorithm name and a cipher transformation string.
 */
package com.calverex.imagepipeline.okhttp3;

public enum EncryptLevel {

    NONE(1, "", ""),
    ChaCha20(2, "ChaCha20", "ChaCha20/NONE/NoPadding"),
    AES(3, "AES", "AES/CBC/PKCS5Padding"),
    GCM(4, "AES", "AES/GCM/NoPadding"),
    ;

    EncryptLevel(int level, String algorithm, String transformation) {
        this.level = level;
        this.algorithm = algorithm;
        this.transformation = transformation;
    }

    /**
     * Value 3 and every unknown value, including -1 from a type byte read at end of stream, fall
     * back to AES.
     */
    public static EncryptLevel valueOf(int value) {
        switch (value) {
            case 1:
                return NONE;
            case 2:
                return ChaCha20;
            case 4:
                return GCM;
            case 3:
            default:
                return AES;
        }
    }

    private final int level;
    private final String algorithm;
    private final String transformation;

    public String getAlgorithm() {
        return algorithm;
    }

    public String getTransformation() {
        return transformation;
    }

    public int value() {
        return level;
    }

    @Override
    public String toString() {
        return "EncryptLevel{" +
                "level=" + level +
                ", algorithm='" + algorithm + '\'' +
                ", transformation='" + transformation + '\'' +
                '}';
    }
}
