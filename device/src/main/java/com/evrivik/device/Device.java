package com.evrivik.device;

import java.util.Collection;

/**
 * Base device functionality;
 * Common interface for all Devices.
 */
public interface Device {

    // Properties
    /**
     * Device name copied from the underlying implementation
     */
    String getDeviceName() throws DeviceException;

    /**
     * If the firmware is incorrectly initialised maybe the serial will not be set. Get will throw if not set on startup
     * (Set will be called once by open);
     *
     * If implimented by supporting hardware.
     */
    String getDeviceSerialNumber() throws  DeviceException;

    /**
     * The current run status of the device
     */
    DeviceStatus getDeviceStatus() throws DeviceException;

    /**
     * Check if any warnings are present
     */
    Boolean getHasWarning() throws DeviceException;

    /**
     * Return a list of device errors
     * @throws DeviceException
     */
    Collection<DeviceMessage> getDeviceErrors() throws  DeviceException;

    /**
     * Return a list of device warning messages
     * @throws DeviceException
     */
    Collection<DeviceMessage> getDeviceWarnings() throws  DeviceException;

    // Methods
    /**
     * Open device connection
     */
    void Open() throws DeviceException;

    /**
     * Close is the only method here that does not throw DeviceException, so it can be called from
     * cleanup paths without a catch.
     */
    void Close();

    /**
     * Reset device
     */
    void Reset() throws DeviceException;

    // DeviceEvents
    public void addDeviceStatusChangedListener(DeviceStatusChangeListener listener);

    /**
     * Listeners receive DeviceStatus values; the transitions they may observe are listed beside
     * DeviceStatusChangeListener.
     */
    public void removeDeviceStatusChangedListener(DeviceStatusChangeListener listener);
}
