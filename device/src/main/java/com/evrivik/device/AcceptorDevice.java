package com.evrivik.device;

import java.util.Collection;
import java.util.List;

/**
 * Common interface for a Money Acceptor
 */
public interface AcceptorDevice {


    // Properties
    int getEscrowSize() throws DeviceException;

    //@TODO rename to get_AcceptableItems
    Collection<AcceptableItem> getAcceptableItems() throws DeviceException ;

    //@TODO rename to get_AcceptedItem
    DepositSummary getAcceptedItems() throws DeviceException ;

    // Methods
    /**
     * Starts the Acceptor device - any items to the acceptor will be
     * accepted [Consumer Acceptance Mode only].
      */
    //@TODO rename to Accept?
    void StartDeposit() throws DeviceException;

    /**
     * Stop accepting items and let any items held for checking/verification accumulate to escrow;
     * return Total dropped items summary
     *
     * Return Total dropped items summary
     */
    //@TODO rename to AcceptToEscrow?
    DepositSummary EndDeposit() throws DeviceException;

    /**
     * Drop any checked items to the store and return successfully validated item summary
     *
     * Return Total dropped items summary
     */
    //@TODO rename to AcceptToStore?
    DepositSummary EndDepositReturnEscrow() throws DeviceException;

    /**
     * Boolean is boxed, so a caller can pass null here; how a null flag is treated is left to the
     * implementation.
     */
    void UpdateDenominationAcceptance(Denomination denom, Boolean acceptable) throws DeviceException;

    /**
     * Bulk form of the call above: each AcceptableItem carries its own currency code, value and
     * enabled flag.
     */
    void UpdateDenominationAcceptance(List<AcceptableItem> denominations) throws DeviceException;

    //DeviceEvents

    void addItemsDepositedListener(ItemsDepositedListener listener);

    void removeItemsDepositedListener(ItemsDepositedListener listener);
}
