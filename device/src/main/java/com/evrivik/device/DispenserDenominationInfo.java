/*
 * Holds a denomination with its quantity and capacity in final fields; the constructor does no
 * checks, so a quantity above capacity or a negative value passes through.
 */
package com.evrivik.device;

public class DispenserDenominationInfo {
    final Denomination _denomination;
    final int _quantity;
    final int _capacity;

    public DispenserDenominationInfo(Denomination denomination, int quantity, int capacity) {

        _denomination = denomination;
        _quantity = quantity;
        _capacity = capacity;
    }

    public Denomination getDenomination() {
        return _denomination;
    }

    public int getQuantity() {
        return _quantity;
    }

    public int getCapacity() {
        return _capacity;
    }
}
