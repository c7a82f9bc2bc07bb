/*
 * Holds a currency code and an integer value with an enable flag; only the flag can change after
 * construction.
 */
package com.evrivik.device;

/**
 * @TODO make this class immutable
 */
public class AcceptableItem {

    private String currencyCode;

    private int value;

    private boolean enabled;

    public AcceptableItem(String currencyCode, int value, boolean enabled) {
        this.currencyCode = currencyCode;
        this.value = value;
        this.enabled = enabled;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getValue() {
        return value;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Changes this instance in place, so every holder of a reference to it sees the new flag.
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }
}
