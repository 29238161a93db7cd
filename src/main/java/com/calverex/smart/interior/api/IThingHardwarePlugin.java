/*
 * Plugin for the LAN layer. IThingHardware keeps the online LAN devices by id and sends JSON
 * control frames to them. IThingHardwareBusiness reaches a chain that goes from a query manager,
 * through a query built from a ThingQueryInfoBuilder, to running that query. The builder supplies
 * the frame and the result callback for the query.
 */
package com.calverex.smart.interior.api;

import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.interior.hardware.ThingLocalNormalControlBean;
import com.calverex.smart.interior.hardware.builder.ThingQueryInfoBuilder;
import com.calverex.smart.sdk.api.IResultCallback;

/** The SDK's LAN device service. */
public interface IThingHardwarePlugin {
    IThingHardware getHardwareInstance();

    IThingHardwareBusiness getHardwareBusinessInstance();

    /** The LAN devices that are online, and control frames to them. */
    interface IThingHardware {
        /** The online LAN device with this id, else null. */
        HgwBean getDevId(String devId);

        /**
         * Stores the bean under the device id passed in, so the lookup above returns it for that
         * id.
         */
        void putHgwBean(String devId, HgwBean hgwBean);

        /**
         * The bean carries the frame type and keys to send with, and the outcome goes to the
         * callback.
         */
        void normalControl(ThingLocalNormalControlBean bean, IResultCallback callback);
    }

    interface IThingHardwareBusiness {
        IFrameTypeQueryManager getFrameTypeQueryManager();
    }

    interface IFrameTypeQueryManager {
        /**
         * Each call builds a new query from the builder's frame, matter flag and result callback.
         */
        IHardwareQuery newHardwareQueryInstance(ThingQueryInfoBuilder builder);
    }

    interface IHardwareQuery {
        /**
         * Takes no arguments and returns nothing, because everything it needs was fixed when the
         * query was built.
         */
        void query();
    }
}
