package com.evrivik.device;

/**
 * Device Status values
 *
 * MFM defines mbLastPortState to be a BYTE value. The DeviceStatus enum is used to represent this.
 */
public enum DeviceStatus {
    /**
     * The device has been closed - normally due to an exception being thrown on communication
     */
    Closed,
    /**
     * The device has been initialised by the client code, but there have  not been any status messages received from the device yet.
     */
    Disconnected,
    /**
     * The device has received messages from the underlying MFM device and now waiting for the Status to change from Initializing.
     */
    Initializing,
    /*
     * Static State.
     * (MFM)
     *      ePS_REPLENISH - Replenish mode:< An External Validator has been put into Replenish mode by the host or a key press.
     *      ePS_EMPTY     - Hopper empty, cannot Pay, no Stores:< Hopper has been signalled by a DCT informing us that it is empty OR, Payout has returned an error (Can dispense= FFFFFFFF)
     *      ePS_JAM       - Jam in Note Path:< Validator or Stacker is Jammed
     *      ePS_STACKER_OPEN - Stacker Open:< Stacker door or safe door is open or removed
     *      ePS_CHEATED   - Validator detected Suspected Cheated Note:< Cheated Note in Validator
     */
    Busy,
    /*
     * (MFM)
     *      ePS_ERROR        - An unrecoverable error in the MFM system:< Unrecoverable error in MFM
     *      ePS_FATAL_ERROR  - An communication (CPI) with peripherals has failed
     *      ePS_CONTROL_FAILED - Payout/Validator did not respond to OK to deposit/OK to dispense in time
     */
    Error,
    /*
     * Very temporary state.
     * (MFM)
     *      ePS_NODEVICES    - No peripheral devices responding:< All attached peripherals are not responding to RESET command
     *      ePS_NOTYPE1_DEVICES - No VALIDATOR is responding:< Peripheral validator is not responding to RESET
     *      ePS_NOTYPE2_DEVICES - No PAYOUT is responding:< Peripheral payout is not responding to RESET
     */
    Disabled,
    /*
     * (MFM)
     *      ePS_INHIBITED    - Inhibited, awaiting OK to Deposit:< All Validators are disabled
     *      ePS_AWAITING_INPUT - Payout:Awaiting host decision to accept pending deposit:< A deposit is pending and awaiting host to enable/disable
     *      ePS_DISABLED     - Validator:Disabled
     *      ePS_ENABLED      - Validator:Enabled
     *      ePS_IN_ESCROW    - Validator:Escrowed
     *      ePS_BILL_REJECT  - Validator:Rejected
     *      ePS_INCOMPLETE   - Validator:Partial note in slot
     *      ePS_NO_NOTE      - Payout:No note inserted
     *      ePS_NOTE_PRESENT - Payout:Note in slot
     *      ePS_NOTE_HELD    - Payout:A note is held in the slot
     *      ePS_PAYING       - Payout: Dispensing:< Validator is stacking or Payout is paying
     *      ePS_DCT_COMMITTED - Payout:Posting current dispense to accounting
     */
    Idle
}
