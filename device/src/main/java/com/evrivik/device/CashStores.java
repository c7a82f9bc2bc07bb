/*
 * Exposes a collection of CashStore objects and one operation that takes a destination name.
 */
package com.evrivik.device;

import java.util.Collection;

public interface CashStores {

    Collection<CashStore> get_Stores() throws DeviceException;

    void EmptyTo(String destination) throws DeviceException;

}
