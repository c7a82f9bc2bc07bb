package com.evrivik.device;

import java.util.EventListener;

/**
 * Event interface indicating a change in status.
 */
public interface DeviceStatusChangeListener
        extends EventListener {
    /**
     * Per the transitions below, Closed and Disconnected ignore device reports; Initializing and
     * later states fall back to Closed when the device stops responding.
     */
    void onStatusChange(DeviceStatus status);

}

// Device Status changes:
    // Closed to Disconnected, Closed on init error;
    // Disconnected to Initializing, Closed on port error;
    // Initializing to Busy, Error, Disabled, Idle, Closed (on no response from device);
    // Busy to Error, Disabled, Idle, Closed (on no response from device);
    // Error to Busy, Disabled, Idle, Closed (on no response from device);
    // Disabled to Busy, Error, Idle, Closed (on no response from device);
    // Idle to Busy, Error, Disabled, Closed (on no response from device);
    // Closed NO CHANGE REGARDLESS OF WHAT DEVICE SAYS;
    // Disconnected NO CHANGE REGARDLESS OF WHAT DEVICE SAYS;
