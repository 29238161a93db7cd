/*
 * Builds preconfigured Android platform objects (zero-sided insets, GPU-backed image readers,
 * Wi-Fi network specifier builders) and sets per-socket TLS options through static helpers.
 * WifiConnectHelper takes its specifier builders and WPA2 passphrase setting from here.
 */
package com.calverex.smart.android.common.connecthelper;

import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.MacAddress;
import android.net.ssl.SSLSockets;
import android.net.wifi.WifiNetworkSpecifier;

import javax.net.ssl.SSLSocket;

public abstract class PlatformApiUtils {
    /**
     * Only the bottom inset is set; left, top and right are always 0.
     */
    public static Insets createInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    public static ImageReader createImageReader(int width, int height) {
        // RGBA_8888 buffers, at most 3 images held at once, with usage flags that let the GPU both
        // render into and sample each buffer.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        // PRIVATE format leaves the buffer layout to the device. It allows 5 images at once and
        // only the GPU-sampling usage.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 5, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static ImageReader createPrivateImageReaderLite(int width, int height) {
        // Identical to createPrivateImageReader except that it holds 4 images at once.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 4, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static WifiNetworkSpecifier.Builder createNetworkSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }

    public static void setSpecifierWpa2Passphrase(WifiNetworkSpecifier.Builder builder, String passphrase) {
        builder.setWpa2Passphrase(passphrase);
    }

    public static void setSpecifierBssid(WifiNetworkSpecifier.Builder builder, MacAddress macAddress) {
        builder.setBssid(macAddress);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        // Turns on TLS session-ticket resumption for this one socket.
        SSLSockets.setUseSessionTickets(socket, true);
    }

    public static void noOp() {
    }
}
