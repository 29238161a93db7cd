// Part of the Matter controller stand-in (see ChipDeviceController).
package chip.devicecontroller;

import chip.devicecontroller.model.ChipAttributePath;

public interface WriteAttributesCallback {
    void onResponse(ChipAttributePath path);

    void onError(ChipAttributePath path, Exception e);
}
