package com.evrivik.device;

import java.util.EventListener;

/**
 * Event interface indicating that items have been deposited.
 */
public interface ItemsDepositedListener
        extends EventListener {
    /**
     * Receives the same DepositSummary type that the EndDeposit methods return.
     */
    void onItemsDeposited(DepositSummary depositSummary);

}
