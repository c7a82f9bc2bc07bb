/*
 * Pairs a denomination with an integer count; both fields are package-private and not final, so
 * code in this package can change them.
 */
package com.evrivik.device;

/**
 * @TODO make this class immutable
 */
public class DenominationQty {
    Denomination denomination;
    int qty;

    public DenominationQty(Denomination denomination, int qty) {
        this.denomination = denomination;
        this.qty = qty;
    }

    public Denomination getDenomination() {
        return denomination;
    }

    public int getQty() {
        return qty;
    }
}
