// Part of the Matter controller stand-in (see ChipDeviceController).
package chip.devicecontroller;

import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.NodeState;

public interface ReportCallback {
    void onReport(NodeState nodeState);

    void onError(ChipAttributePath path, Exception e);
}
