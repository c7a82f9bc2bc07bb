/*
 * Checked exception for device calls that can carry communication and API log text alongside the
 * message and an optional cause.
 */
package com.evrivik.device;

public class DeviceException extends Exception {

    private final String commsLog;

    private final String apiLog;

    /**
     * Both logs are set to empty strings rather than null, so callers using this constructor never
     * get null logs.
     */
    public DeviceException(String message) {
        super(message);
        this.commsLog = "";
        this.apiLog = "";
    }

    public DeviceException(String message, String commsLog, String apiLog) {
        super(message);
        this.commsLog = commsLog;
        this.apiLog = apiLog;
    }

    public DeviceException(String message, Throwable cause, String commsLog, String apiLog) {
        super(message, cause);
        this.commsLog = commsLog;
        this.apiLog = apiLog;
    }

    public String getCommsLog() {
        return commsLog;
    }

    public String getApiLog() {
        return apiLog;
    }
}
