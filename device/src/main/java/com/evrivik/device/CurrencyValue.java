/*
 * Pairs a currency code with an integer amount; the constructor stores both and the getters return
 * them unchanged.
 */
package com.evrivik.device;

public class CurrencyValue {
    String currencyCode;
    int value;

    public CurrencyValue(String currencyCode, int value) {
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
