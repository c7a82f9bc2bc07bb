package com.evrivik.device;

/**
 * Empty through Full rise with fill level; Unknown and Error sit outside that scale.
 */
public enum CashStoreStatus {
    Unknown, // No messages received form device yet.
    Empty,   // Lowest state trigger is not reached.
    Low,     // Low trigger is reached
    Ok,      // More than equal low and less than or equal high
    High,    // More than equal high but less than full.
    Full,    // Absolute capacity is reached on device.
    Error
}
