/*
 * Keeps one process-wide set of Matter controllers built from FabricInfo certificates. setFabric
 * stores the home fabric and initController builds its main controller. getController lazily
 * builds the commissioning controller, which asks MatterNocChainIssuer for new nodes'
 * certificates, and getOrCreateController caches one controller per shared fabric id.
 * getController(long) routes a fabric id to the main or a shared controller, and
 * commissioningNodeId records the node being commissioned. setFabric must come before
 * initController and getController, which hold or return null without a fabric.
 */
package com.calverex.sdk.matterlib;

import android.util.Base64;

import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ControllerParams;

import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.sdk.matter.presenter.MatterNocChainIssuer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's Matter controllers. The home's fabric has a main controller for its operational
 * sessions and a commissioning controller, made for each commissioning attempt and closed after
 * it; a device shared from another home's fabric gets a controller on that fabric.
 */
public final class ChipControllerManager {
    /** The identity protection key of the app's fabrics: its own fixed epoch key. */
    public static final byte[] DEFAULT_IPK = "calverex-epoch-0".getBytes(StandardCharsets.US_ASCII);
    /** The app's vendor id, which its fabrics carry. */
    public static final int VENDOR_ID = 0x125D;
    private static final ChipControllerManager INSTANCE = new ChipControllerManager();
    private volatile FabricInfo fabric;
    private volatile ChipDeviceController mainController;
    private volatile ChipDeviceController commissioningController;
    /**
     * Keyed by fabric id; entries are never removed in this class, so a shared fabric keeps its
     * controller for the life of the process.
     */
    private final Map<Long, ChipDeviceController> sharedControllers = new ConcurrentHashMap<>();
    private volatile long commissioningNodeId;

    public static ChipControllerManager getInstance() {
        return INSTANCE;
    }

    /** The home's fabric. */
    public void setFabric(FabricInfo fabricInfo) {
        fabric = fabricInfo;
    }

    /** Makes the home fabric's main controller; the commissioning controller follows on its next use. */
    public synchronized void initController() {
        // Rebuilt from whatever fabric is set now, or null without one; the commissioning
        // controller is closed so that the next getController builds it on the same fabric.
        mainController = fabric == null ? null : newController(fabric);
        if (commissioningController != null) {
            commissioningController.close();
            commissioningController = null;
        }
    }

    private static ChipDeviceController newController(FabricInfo fabricInfo) {
        return new ChipDeviceController(ControllerParams.newBuilder()
                .setFabricId(fabricInfo.fabricId)
                .setControllerVendorId(VENDOR_ID)
                .setAdminSubject(fabricInfo.nodeId)
                .setRootCertificate(Base64.decode(fabricInfo.rcac, Base64.DEFAULT))
                .setOperationalCertificate(Base64.decode(fabricInfo.noc, Base64.DEFAULT))
                .setIntermediateCertificate(new byte[]{})
                .setIpk(DEFAULT_IPK)
                .build());
    }

    public FabricInfo getFabricInfo() {
        return fabric;
    }

    /** 0 while there is no fabric. */
    public long getFabricId() {
        FabricInfo fabricInfo = fabric;
        return fabricInfo == null ? 0 : fabricInfo.fabricId;
    }

    /** The app's node id on the home's fabric, the subject of its administrator entries. */
    public long getAdminNodeId() {
        FabricInfo fabricInfo = fabric;
        return fabricInfo == null ? 0 : fabricInfo.nodeId;
    }

    /** The commissioning controller on the home's fabric, whose nodes get their NOC chain from the cloud; null without a fabric. */
    public synchronized ChipDeviceController getController() {
        // A controller closed after an earlier attempt counts as missing and is replaced.
        if (commissioningController == null || commissioningController.isClosed()) {
            commissioningController = fabric == null ? null : newController(fabric);
            if (commissioningController != null) {
                commissioningController.setNOCChainIssuer(MatterNocChainIssuer.INSTANCE);
            }
        }
        return commissioningController;
    }

    public ChipDeviceController getMainDeviceController() {
        return mainController;
    }

    /** The controller on the fabric: the home's main one or a shared device's; null when there is none. */
    public ChipDeviceController getController(long fabricId) {
        // Without a home fabric getFabricId is 0, so asking for fabric 0 returns mainController
        // rather than a shared one.
        return fabricId == getFabricId() ? mainController : sharedControllers.get(fabricId);
    }

    /** The controller on a shared device's fabric, made on first use. */
    public ChipDeviceController getOrCreateController(FabricInfo fabricInfo) {
        // computeIfAbsent builds at most one controller per fabric id; a later call with another
        // FabricInfo of the same id gets the first controller.
        return sharedControllers.computeIfAbsent(fabricInfo.fabricId, id -> newController(fabricInfo));
    }

    /** The fabric's compressed id, which names its nodes on mDNS; 0 while its controller isn't ready. */
    public long getCompressedFabricId(long fabricId) {
        ChipDeviceController controller = getController(fabricId);
        return controller == null ? 0 : controller.getCompressedFabricId();
    }

    public void setCommissioningNodeId(long nodeId) {
        commissioningNodeId = nodeId;
    }

    /** 0 when no device is being commissioned. */
    public long getCurrentCommissioningNodeId() {
        return commissioningNodeId;
    }
}
