package com.evrivik.device;

import java.util.List;

/**
 * Common device for a cash dispenser object
 * @TODO rename to CassettieDevice?
 * @TODO rename GetDispensableDenominations - possibly with parameter to restrict by allow/deny list
 */
public interface DispenserDevice {
    //@TODO mock getting information about the cassettes so we can populate and make this complete
    List<DispenserDenominationInfo> getDispensableDenominations() throws DeviceException;

    /**
     * The Can checks mirror the Dispense calls with the same arguments, either by amount or by
     * denomination list.
     */
    boolean CanDispenseAmount(String currencyCode, int amount) throws DeviceException;
    boolean CanDispenseDenominations(List<DenominationQty> items) throws DeviceException;

    /**
     * Dispense results reuse DepositSummary, the same type reported for deposits.
     */
    DepositSummary DispenseAmount(String currencyCode, int amount) throws DeviceException;
    DepositSummary DispenseDenominations(List<DenominationQty> items) throws DeviceException;

    //DeviceEvents

    void addItemsDispensedListener(ItemsDispensedListener listener);

    void removeItemsDispensedListener(ItemsDispensedListener listener);
}
