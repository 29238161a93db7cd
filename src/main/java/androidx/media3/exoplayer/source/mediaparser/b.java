package androidx.media3.exoplayer.source.mediaparser;

import android.net.wifi.WifiNetworkSpecifier;

/** Shared helper: a WPA3 passphrase on a network specifier. */
public abstract class b {
    public static void n(WifiNetworkSpecifier.Builder builder, String passphrase) {
        builder.setWpa3Passphrase(passphrase);
    }
}
