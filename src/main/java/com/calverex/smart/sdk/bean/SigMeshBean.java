package com.calverex.smart.sdk.bean;

/** A Bluetooth SIG mesh network of a home. */
public class SigMeshBean extends BlueMeshBean {
}
