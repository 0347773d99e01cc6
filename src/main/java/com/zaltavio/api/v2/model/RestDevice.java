/*
 * Push device model; Android is the only device type.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "A device registered for push.", name = "device")
public class RestDevice {

    public enum DeviceType {
        ANDROID
    }
}
