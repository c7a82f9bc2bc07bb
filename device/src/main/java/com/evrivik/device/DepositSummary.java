/*
 * Bundles per-denomination counts with per-currency totals, which acceptor and dispenser methods
 * and their listeners pass around.
 */
package com.evrivik.device;

import java.util.Collection;

public class DepositSummary {
    Collection<DenominationQty> denominationItems;
    Collection<CurrencyValue> totalValues;

    public DepositSummary(Collection<DenominationQty> denominations, Collection<CurrencyValue> totalValues) {
        this.denominationItems = denominations;
        this.totalValues = totalValues;
    }

    /**
     * Returns the constructor's collection itself, not a copy.
     */
    public Collection<DenominationQty> getDenominationQuantitys() {
        return this.denominationItems;
    }

    public Collection<CurrencyValue> getTotalValues() {
        return this.totalValues;
    }
}
