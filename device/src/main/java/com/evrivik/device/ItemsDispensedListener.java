package com.evrivik.device;

import java.util.EventListener;

/**
 * Event interface indicating that items have been dispensed.
 */
public interface ItemsDispensedListener
        extends EventListener {
    /**
     * Dispenses are reported with DepositSummary too, not a dispense-specific type.
     */
    void onItemsDispensed(DepositSummary depositSummary);

}
