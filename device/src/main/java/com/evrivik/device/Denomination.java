/*
 * Pairs a currency code with an integer value, such as a note of 500 in EUR, stored by the
 * constructor and read back by the getters.
 */
package com.evrivik.device;

public class Denomination {
    String currencyCode;
    int value;

    public Denomination(String currencyCode, int value) {
        this.currencyCode = currencyCode;
        this.value = value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getValue() {
        return value;
    }
}
