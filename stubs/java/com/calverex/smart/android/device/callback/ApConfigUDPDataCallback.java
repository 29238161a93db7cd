// Stand-in for the LAN device network layer's AP-config result callback type (see ThingNetworkInterface).
package com.calverex.smart.android.device.callback;

public interface ApConfigUDPDataCallback {
}
