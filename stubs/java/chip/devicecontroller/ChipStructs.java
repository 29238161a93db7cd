// Part of the Matter controller stand-in (see ChipDeviceController): the cluster structs that
// the SDK reads and writes.
package chip.devicecontroller;

import java.util.ArrayList;

/**
 * AclEntry's toString here leaves out targets; the SDK's generated toString prints every field of
 * the struct.
 */
public final class ChipStructs {
    private ChipStructs() {
    }

    public static class AccessControlClusterAccessControlEntryStruct {
        public Integer privilege;
        public Integer authMode;
        public ArrayList<Long> subjects;
        public ArrayList<AccessControlClusterAccessControlTargetStruct> targets;
        public Integer fabricIndex;

        public AccessControlClusterAccessControlEntryStruct(Integer privilege, Integer authMode, ArrayList<Long> subjects,
                                                            ArrayList<AccessControlClusterAccessControlTargetStruct> targets,
                                                            Integer fabricIndex) {
            this.privilege = privilege;
            this.authMode = authMode;
            this.subjects = subjects;
            this.targets = targets;
            this.fabricIndex = fabricIndex;
        }

        @Override
        public String toString() {
            return "AclEntry{privilege=" + privilege + ", authMode=" + authMode + ", subjects=" + subjects
                    + ", fabricIndex=" + fabricIndex + '}';
        }
    }

    /**
     * Has only the default constructor, unlike the SDK's struct, which is built from its cluster,
     * endpoint and device type.
     */
    public static class AccessControlClusterAccessControlTargetStruct {
        public Long cluster;
        public Integer endpoint;
        public Long deviceType;
    }

    public static class NetworkCommissioningClusterNetworkInfoStruct {
        public byte[] networkID;
        public Boolean connected;

        public NetworkCommissioningClusterNetworkInfoStruct(byte[] networkID, Boolean connected) {
            this.networkID = networkID;
            this.connected = connected;
        }
    }

    public static class OperationalCredentialsClusterFabricDescriptorStruct {
        public byte[] rootPublicKey;
        public Integer vendorID;
        public Long fabricID;
        public Long nodeID;
        public String label;
        public Integer fabricIndex;

        public OperationalCredentialsClusterFabricDescriptorStruct(byte[] rootPublicKey, Integer vendorID, Long fabricID,
                                                                   Long nodeID, String label, Integer fabricIndex) {
            this.rootPublicKey = rootPublicKey;
            this.vendorID = vendorID;
            this.fabricID = fabricID;
            this.nodeID = nodeID;
            this.label = label;
            this.fabricIndex = fabricIndex;
        }
    }
}
