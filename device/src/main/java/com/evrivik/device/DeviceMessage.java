/*
 * Wraps one text message, stored by the constructor and read back unchanged.
 */
package com.evrivik.device;

public class DeviceMessage {
    String message;

    public DeviceMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
