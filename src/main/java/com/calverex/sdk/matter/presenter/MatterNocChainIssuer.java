/*
 * Acts as the Matter controller's single NOC chain issuer. When the controller asks for
 * operational credentials, it takes the device CSR, sends it base64-encoded to the cloud issueNoc
 * request together with the fabric's owner id and the node id being commissioned, and hands the
 * returned NOC and the fabric's root certificate back to the controller in a ControllerParams.
 * Every failure path reports code "3020" to the registered commissioner, if one is set. The CAT
 * flag and the commissioner are plain fields, so they must be set before the callback runs to take
 * effect.
 */
package com.calverex.sdk.matter.presenter;

import android.util.Base64;

import chip.devicecontroller.AttestationInfo;
import chip.devicecontroller.CSRInfo;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ControllerParams;

import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.MatterApiBusiness;
import com.calverex.sdk.matterlib.ThingCommissionMatterDevice;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;

public enum MatterNocChainIssuer implements ChipDeviceController.NOCChainIssuer {
    INSTANCE;
    private static final String TAG = "thing_matter _MatterNocChainIssuer";
    private boolean shouldUseCat = false;
    private long[] cats = null;
    private ThingCommissionMatterDevice commissioner = null;

    @Override
    public void onNOCChainGenerationNeeded(CSRInfo csrInfo, AttestationInfo attestationInfo) {

        // The CSR handling and cloud request are wrapped in a Runnable given to ThingExecutor. The
        // controller gets its answer later, through onNOCChainGeneration, not as a return value.
        ThingExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.i(TAG, "onNOCChainGenerationNeeded");
                byte[] csrBytes = csrInfo.getCSR();
                long currentCommissioningNodeId = ChipControllerManager.getInstance().getCurrentCommissioningNodeId();
                // A node id of 0 is treated as invalid. The commissioner gets an error and no NOC
                // is requested.
                if (currentCommissioningNodeId == 0) {
                    L.e(TAG, "[MatterNocChainIssuer] The current currentCommissioningNodeId is 0");
                    if (commissioner != null) {
                        commissioner.onError("3020", "The current commission node id is 0.");
                    }
                } else {
                    ChipControllerManager chipControllerManager = ChipControllerManager.getInstance();
                    // The fabric values are read before the request and captured for the callback.
                    // rcac becomes the root certificate, nodeId becomes the admin subject, and
                    // ownerId is sent as the vendor id.
                    FabricInfo fabricConfig = chipControllerManager.getFabricInfo();
                    String rcacValue = fabricConfig.rcac;
                    long adminSubject = fabricConfig.nodeId;
                    long vendorId = fabricConfig.ownerId;
                    // Base64.DEFAULT output contains line breaks. The same flag is used below to
                    // decode the NOC and the root certificate.
                    String csr = Base64.encodeToString(csrBytes, Base64.DEFAULT);
                    // shouldUseCat is read at this moment, so a later call to shouldUseCat or
                    // shouldNotUseCat does not affect a request already sent.
                    new MatterApiBusiness().issueNoc(vendorId, currentCommissioningNodeId, 1, csr, shouldUseCat, new Business.ResultListener<FabricInfo>() {
                        @Override
                        public void onFailure(BusinessResponse businessResponse, FabricInfo fabricInfo, String apiName) {
                            L.e("Thing_matter", "[MatterNocChainIssuer] generateNoc failed");
                            if (commissioner != null) {
                                // The cloud's own error message is forwarded with the fixed code
                                // "3020".
                                commissioner.onError("3020", businessResponse.getErrorMsg());
                            }
                        }

                        @Override
                        public void onSuccess(BusinessResponse businessResponse, FabricInfo fabricInfo, String apiName) {
                            String noc = fabricInfo.noc;
                            // The cloud returns the NOC as base64 text, and the controller needs
                            // raw bytes.
                            byte[] nocArray = Base64.decode(noc, Base64.DEFAULT);

                            ControllerParams.Builder builder = ControllerParams.newBuilder();

                            builder.setAdminSubject(adminSubject);
                            builder.setRootCertificate(Base64.decode(rcacValue, Base64.DEFAULT));
                            builder.setOperationalCertificate(nocArray);

                            // The default IPK and an empty intermediate certificate give a chain
                            // of only the root certificate and the NOC.
                            builder.setIpk(ChipControllerManager.DEFAULT_IPK);
                            builder.setIntermediateCertificate(new byte[]{});
                            ChipDeviceController controller = chipControllerManager.getController();
                            L.d("thing_matter _MatterNocChainIssuer", "NOCValue (" + nocArray.length + ")" + " = " + "\n" + "{" + "\n" + noc + "\n" + "}");
                            if (controller != null) {
                                // A non-zero return is reported as a failure. On zero nothing more
                                // happens here, and the controller continues commissioning on its
                                // own.
                                int code = controller.onNOCChainGeneration(builder.build());
                                if (code != 0) {
                                    L.e("Thing_matter", "[MatterNocChainIssuer] ChipDeviceController onNOCChainGeneration failed: " + code);
                                    if (commissioner != null) {
                                        commissioner.onError("3020", "NOC chain generation failed.");
                                    }
                                }
                            } else {
                                L.e("Thing_matter", "[MatterNocChainIssuer] ChipDeviceController is empty");
                                if (commissioner != null) {
                                    commissioner.onError("3020", "Device controller is empty.");
                                }
                            }

                        }
                    });
                }
            }
        });

    }

    public void setCats(long[] cats) {
        this.cats = cats;
    }

    /**
     * The commissioner stays on the singleton until replaced. With null, failures are only logged.
     */
    public void setCommissioner(ThingCommissionMatterDevice commissioner) {
        this.commissioner = commissioner;
    }

    public void shouldNotUseCat() {
        this.shouldUseCat = false;
    }

    public void shouldUseCat() {
        this.shouldUseCat = true;
    }

    public long[] getCats() {
        return cats;
    }
}
