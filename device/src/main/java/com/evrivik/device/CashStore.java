/*
 * Declares what a cash store reports and accepts: its identity, its contents as denomination
 * quantities, a CashStoreStatus, trigger levels and capacity, and operations that purge or move
 * notes to a named destination or overwrite the contents. Every member declares DeviceException.
 */
package com.evrivik.device;

import java.util.Collection;

/**
 * @TODO rename to remove _ from properties
 */
public interface CashStore {

    String get_Name() throws DeviceException;

    String get_Description() throws DeviceException;

    Collection<DenominationQty> get_Contents() throws DeviceException;

    CashStoreStatus get_State() throws DeviceException;

    Collection<String> get_Destiniations() throws DeviceException;

    // Capabilities
    // Triggers
    int get_LowTrigger() throws DeviceException;
    /**
     * Trigger levels are plain ints, and the interface sets no relation between low, high and
     * capacity.
     */
    void set_LowTrigger(int value) throws DeviceException;

    int get_HighTrigger() throws DeviceException;
    void set_HighTrigger(int value) throws DeviceException;

    int get_Capacity() throws DeviceException;

    //ordered Content
    Boolean get_OrderedContentCapability() throws DeviceException;

    Collection<Denomination> get_OrderedContent() throws DeviceException;

    Collection<Denomination> get_Assingment() throws DeviceException;

    // Methods
    void Purge(String destination) throws DeviceException;

    void Move(Collection<DenominationQty> notes, String destination) throws DeviceException;

    Boolean get_CanSetContents() throws DeviceException;

    void SetContent(Collection<DenominationQty> contents) throws DeviceException;

}
