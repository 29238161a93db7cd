// Part of the Matter controller stand-in (see ChipDeviceController): the clusters that the SDK
// calls, on a session's device pointer. Each answers on the main thread from the device's state.
package chip.devicecontroller;

import java.util.ArrayList;
import java.util.List;

public final class ChipClusters {
    private ChipClusters() {
    }

    public interface DefaultClusterCallback {
        void onSuccess();

        void onError(Exception error);
    }

    public interface IntegerAttributeCallback {
        void onSuccess(int value);

        void onError(Exception error);
    }

    public interface LongAttributeCallback {
        void onSuccess(long value);

        void onError(Exception error);
    }

    /** One cluster of one endpoint, on the device that the session pointer reaches. */
    public abstract static class BaseChipCluster {
        final long devicePtr;
        final int endpointId;
        final long clusterId;

        BaseChipCluster(long devicePtr, int endpointId, long clusterId) {
            this.devicePtr = devicePtr;
            this.endpointId = endpointId;
            this.clusterId = clusterId;
        }

        void readInt(long attributeId, IntegerAttributeCallback callback) {
            ChipDeviceController.answer(() -> {
                try {
                    callback.onSuccess(((Number) ChipDeviceController.read(devicePtr, endpointId, clusterId, attributeId)).intValue());
                } catch (Exception e) {
                    callback.onError(e);
                }
            });
        }

        void readLong(long attributeId, LongAttributeCallback callback) {
            ChipDeviceController.answer(() -> {
                try {
                    callback.onSuccess(((Number) ChipDeviceController.read(devicePtr, endpointId, clusterId, attributeId)).longValue());
                } catch (Exception e) {
                    callback.onError(e);
                }
            });
        }

        Object readNow(long attributeId) throws Exception {
            return ChipDeviceController.read(devicePtr, endpointId, clusterId, attributeId);
        }

        void invoke(DefaultClusterCallback callback, ChipDeviceController.Command command) {
            ChipDeviceController.answer(() -> {
                try {
                    command.run(ChipDeviceController.session(devicePtr));
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                }
            });
        }
    }

    public static class BasicInformationCluster extends BaseChipCluster {
        public BasicInformationCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, ChipDeviceController.BASIC_INFORMATION);
        }

        public void readVendorIDAttribute(IntegerAttributeCallback callback) {
            readInt(2, callback);
        }

        public void readProductIDAttribute(IntegerAttributeCallback callback) {
            readInt(4, callback);
        }
    }

    public static class GeneralCommissioningCluster extends BaseChipCluster {
        public GeneralCommissioningCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, ChipDeviceController.GENERAL_COMMISSIONING);
        }

        public void readBreadcrumbAttribute(LongAttributeCallback callback) {
            readLong(0, callback);
        }
    }

    public static class OperationalCredentialsCluster extends BaseChipCluster {
        public OperationalCredentialsCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, ChipDeviceController.OPERATIONAL_CREDENTIALS);
        }

        public void readSupportedFabricsAttribute(IntegerAttributeCallback callback) {
            readInt(2, callback);
        }

        public void readCommissionedFabricsAttribute(IntegerAttributeCallback callback) {
            readInt(3, callback);
        }

        public void readCurrentFabricIndexAttribute(IntegerAttributeCallback callback) {
            readInt(5, callback);
        }

        /** Reports the count now; the stand-in's devices send no later reports. */
        public void subscribeCommissionedFabricsAttribute(IntegerAttributeCallback callback, int minInterval, int maxInterval) {
            readInt(3, callback);
        }

        public void updateFabricLabel(DefaultClusterCallback callback, String label) {
            // Any label is taken, where a device refuses one over 32 characters or one that
            // another fabric with the same root already uses. A session without a fabric fails
            // through onError.
            invoke(callback, session -> session.fabric().label = label);
        }

        public void removeFabric(DefaultClusterCallback callback, Integer fabricIndex) {
            // The session goes on working after its own fabric is removed, where a device ends the
            // sessions of a removed fabric.
            invoke(callback, session -> session.device.removeFabric(fabricIndex));
        }
    }

    public static class AccessControlCluster extends BaseChipCluster {
        public AccessControlCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, ChipDeviceController.ACCESS_CONTROL);
        }

        @SuppressWarnings("unchecked")
        public void readAclAttribute(AclAttributeCallback callback) {
            ChipDeviceController.answer(() -> {
                try {
                    callback.onSuccess((List<ChipStructs.AccessControlClusterAccessControlEntryStruct>) readNow(0));
                } catch (Exception e) {
                    callback.onError(e);
                }
            });
        }

        /** Replaces the session's fabric's entries. */
        public void writeAclAttribute(DefaultClusterCallback callback,
                                      ArrayList<ChipStructs.AccessControlClusterAccessControlEntryStruct> entries) {
            invoke(callback, session -> session.device.writeAcl(session.fabric(), entries));
        }

        public interface AclAttributeCallback {
            void onSuccess(List<ChipStructs.AccessControlClusterAccessControlEntryStruct> entries);

            void onError(Exception error);

            default void onSubscriptionEstablished(long subscriptionId) {
            }
        }
    }

    public static class NetworkCommissioningCluster extends BaseChipCluster {
        public NetworkCommissioningCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, ChipDeviceController.NETWORK_COMMISSIONING);
        }

        public void readFeatureMapAttribute(LongAttributeCallback callback) {
            readLong(0xFFFC, callback);
        }

        @SuppressWarnings("unchecked")
        public void readNetworksAttribute(NetworksAttributeCallback callback) {
            ChipDeviceController.answer(() -> {
                try {
                    callback.onSuccess((List<ChipStructs.NetworkCommissioningClusterNetworkInfoStruct>) readNow(1));
                } catch (Exception e) {
                    callback.onError(e);
                }
            });
        }

        public interface NetworksAttributeCallback {
            void onSuccess(List<ChipStructs.NetworkCommissioningClusterNetworkInfoStruct> networks);

            void onError(Exception error);
        }
    }

    public static class AdministratorCommissioningCluster extends BaseChipCluster {
        public AdministratorCommissioningCluster(long devicePtr, int endpointId) {
            super(devicePtr, endpointId, ChipDeviceController.ADMINISTRATOR_COMMISSIONING);
        }

        public void readWindowStatusAttribute(IntegerAttributeCallback callback) {
            readInt(0, callback);
        }

        public void revokeCommissioning(DefaultClusterCallback callback, int timedInvokeTimeoutMs) {
            // Succeeds whenever the session is found, and the timeout is never read, where a
            // device needs a timed invoke and answers WindowNotOpen when no window is open.
            invoke(callback, session -> session.device.closeWindow());
        }
    }
}
