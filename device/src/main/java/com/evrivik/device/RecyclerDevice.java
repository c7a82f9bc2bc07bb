package com.evrivik.device;

/**
 * Common interface for a Cash Recycler Device
 */
public interface RecyclerDevice {

    //@TODO rename this class - TBA (Approval)
    void StartFill() throws DeviceException;
    /**
     * Pairs with StartFill and, like EndDeposit, returns a DepositSummary.
     */
    DepositSummary EndFill() throws DeviceException;

}
