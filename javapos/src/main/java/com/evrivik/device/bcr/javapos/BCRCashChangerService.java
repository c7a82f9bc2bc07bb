/*
 * Exposes a banknote/coin recycler, driven through BCRDevice, as a JavaPOS CashChanger service. It
 * maps service calls onto device operations, and device callbacks onto JavaPOS state, power and
 * data events. open reads "portName" from the JposEntry, creates and opens the device, and
 * registers listeners for status changes and deposited items. It then replays the current status,
 * so the first Idle status loads the currency lists and zeroes per-denomination totals, which
 * deposit callbacks then add to. Dispensing and cash counts need both open and a claim; claim and
 * release coordinate waiters on this object's monitor. directIO routes numbered commands that
 * exchange text through element 0 of a String[]. Events go through an EventThread that exists only
 * while the device is enabled.
 */
package com.evrivik.device.bcr.javapos;

import com.evrivik.EventThread;
import com.evrivik.device.AcceptableItem;
import com.evrivik.device.CashStore;
import com.evrivik.device.CurrencyValue;
import com.evrivik.device.Denomination;
import com.evrivik.device.DenominationQty;
import com.evrivik.device.DepositSummary;
import com.evrivik.device.DeviceException;
import com.evrivik.device.DeviceMessage;
import com.evrivik.device.DeviceStatus;
import com.evrivik.device.DispenserDenominationInfo;
import com.evrivik.device.bcr.BCRDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.CashChangerService113;
import jpos.services.EventCallbacks;

/**
 * Besides the 1.13 CashChanger service methods, JposServiceInstance adds deleteInstance. All state
 * lives in the fields declared near the end of the class.
 */
public class BCRCashChangerService implements  CashChangerService113, JposServiceInstance {

    private static Logger logger = Logger.getLogger(BCRCashChangerService.class.getName());
    /**
     * Passed as the source class to every logger entering, exiting and throwing call, so those log
     * records name this service.
     */
    private final String className = "BCRCashChangerService";


    /**
     * Does no setup. Fields get their values in initializeProperties during open, so until open
     * succeeds every getter that calls CheckOpened throws JPOS_E_CLOSED.
     */
    public BCRCashChangerService(){
        System.out.println(BCRCashChangerService.class.getName());
    }

    public boolean getCapJamSensor() throws JposException {
        CheckOpened();
        return capJamSensor;
    }

    public boolean getCapRealTimeData() throws JposException{
        CheckOpened();
        return capRealTimeData;
    }

    public int getCurrentService() throws JposException{
        CheckOpened();
        return currentService;
    }

    /**
     * Always refused with JPOS_E_ILLEGAL, so currentService keeps the 0 set in
     * initializeProperties.
     */
    public void setCurrentService(int currentService) throws JposException{
        throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }

    public boolean getRealTimeDataEnabled() throws JposException {
        CheckOpened();
        return realTimeDataEnabled;
    }


    /**
     * Stored as given; the only other code that reads it is the getter above.
     */
    public void setRealTimeDataEnabled(boolean bEnabled) throws JposException{
        CheckOpened();
        realTimeDataEnabled = bEnabled;
    }

    public int getServiceCount() throws JposException{
        CheckOpened();
        return 0;
    }

    public int getServiceIndex() throws JposException{
        CheckOpened();
        return 0;
    }

    public void adjustCashCounts(String newCashCounts) throws JposException {
        System.out.println("adjustCashCounts");
    }

    public boolean getCapCompareFirmwareVersion() throws JposException{
        CheckOpened();
        return capCompareFirmwareVersion;
    }

    public boolean getCapUpdateFirmware() throws JposException {
        CheckOpened();
        return capUpdateFirmware;
    }

    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException{
        System.out.println("compareFirmwareVersion");
    }

    public void updateFirmware(String firmwareFileName) throws JposException {
        System.out.println("updateFirmware");
    }

    public boolean getCapStatisticsReporting() throws JposException{
        CheckOpened();
        return capStatisticsReporting;
    }

    public boolean getCapUpdateStatistics() throws JposException {
        CheckOpened();
        return capUpdateStatistics;
    }

    public void resetStatistics(String statisticsBuffer) throws JposException {
        System.out.println("resetStatistics");
    }

    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        System.out.println("retrieveStatistics");
    }

    public void updateStatistics(String statisticsBuffer) throws JposException {
        System.out.println("updateStatistics");
    }

    public boolean getCapDeposit() throws JposException{
        CheckOpened();
        return capDeposit;
    }

    public boolean getCapDepositDataEvent() throws JposException {
        CheckOpened();
        return capDepositDataEvent;
    }

    public boolean getCapPauseDeposit() throws JposException {
        CheckOpened();
        return capPauseDeposit;
    }

    public boolean getCapRepayDeposit() throws JposException {
        CheckOpened();
        return capRepayDeposit;
    }

    /**
     * Counts events still pending in the event thread. While the device is disabled eventThread is
     * null, so this is 0.
     */
    public int getDataCount() throws JposException {
        CheckOpened();
        return eventThread == null ? 0 : eventThread.CurrentEventCount();
    }

    public boolean getDataEventEnabled() throws JposException {
        CheckOpened();
        return dataEventEnabled;
    }

    /**
     * Notify runs after the field is written, so whatever the event thread checks when notified
     * already sees the new value.
     */
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException{
        CheckOpened();
        this.dataEventEnabled = dataEventEnabled;
        if(eventThread != null)
        {
            eventThread.Notify();
        }
    }

    public int getDepositAmount() throws JposException {
        CheckOpened();
        return depositAmount;
    }

    public String getDepositCashList() throws JposException {
        CheckOpened();
        return depositCashList;
    }

    public String getDepositCodeList() throws JposException{
        CheckOpened();
        return depositCodeList;
    }

    /**
     * Builds "value:count,...;" from acceptedCurrencyTotals in ascending key order, because that
     * map is a TreeMap. Example: totals {5:2, 10:1} give "5:2,10:1;". The map is created only by
     * updateValuesFromDevice on the first Idle status, so this getter relies on that having
     * happened.
     */
    public String getDepositCounts() throws JposException {
        CheckOpened();
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<Integer, Integer> item : acceptedCurrencyTotals.entrySet())
        {
            sb.append(item.getKey());
            sb.append(":");
            sb.append(item.getValue());
            // Puts a comma between entries but not after the last key.
            if(item.getKey() != acceptedCurrencyTotals.lastKey()){
                sb.append(",");
            }
        }
        // The closing ";" ends the coin section; nothing is ever written after it.
        sb.append(";");

        return sb.toString();
    }

    public int getDepositStatus() throws JposException {
        CheckOpened();
        return depositStatus;
    }
    /**
     * Zeroes each existing key rather than clearing the map, so the set of denominations loaded
     * from the device survives. put on a key that already exists is not a structural change, so
     * calling it inside forEach is allowed.
     */
    private void initializeDepositCounts()
    {
        acceptedCurrencyTotals.forEach((k,v) -> acceptedCurrencyTotals.put(k, 0));
        depositAmount = 0;
    }
    /**
     * Counts are zeroed before the device starts accepting, so totals from UpdateItemsAccepted
     * cover only this deposit. depositStatus becomes START only after StartDeposit returns; after
     * that a data event tells the application the amount is back at zero.
     */
    public void beginDeposit() throws JposException{
        System.out.println("beginDeposit");
        try {
            initializeDepositCounts();
            this.device.StartDeposit();
            depositStatus  = CashChangerConst.CHAN_STATUS_DEPOSIT_START;
            InvokeDataEvent(0);
        } catch (DeviceException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to begin deposit", e);
        }
    }

    public void clearInput() throws JposException {
        System.out.println("clearInput");
    }

    /**
     * CHAN_DEPOSIT_REPAY hands the escrowed items back through EndDepositReturnEscrow. Any other
     * value ends the deposit normally through EndDeposit. In both branches depositStatus moves to
     * END only after the device call succeeds.
     */
    public void endDeposit(int success) throws JposException {
        System.out.println("endDeposit");
        switch(success)
        {
            case CashChangerConst.CHAN_DEPOSIT_REPAY:{
                try {
                    device.EndDepositReturnEscrow();
                    depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_END;
                } catch (DeviceException e) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to end deposit");
                }
                break;
            }
            default: {
                try {
                    device.EndDeposit();
                    depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_END;
                } catch (DeviceException e) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to end deposit");
                }
                break;
            }
        }
    }

    public void fixDeposit() throws JposException {
        //Not Supported.
    }

    public void pauseDeposit(int control) throws JposException{
        System.out.println("pauseDeposit");
        switch(control)
        {
            default:
            {
                break;
            }
        }
    }

    public int getCapPowerReporting() throws JposException{
        CheckOpened();
        return capPowerReporting;
    }

    public int getPowerNotify() throws JposException{
        CheckOpened();
        return powerNotify;
    }

    /**
     * updatePowerState reads this. Only JPOS_PN_ENABLED makes power changes produce status events;
     * powerState is tracked either way.
     */
    public void setPowerNotify(int powerNotify) throws JposException{
        CheckOpened();
        this.powerNotify = powerNotify;
    }

    public int getPowerState() throws JposException{
        CheckOpened();
        return powerState;
    }

    public boolean getCapDiscrepancy() throws JposException{
        CheckOpened();
        return capDiscrepancy;
    }

    public boolean getCapEmptySensor() throws JposException {
        CheckOpened();
        return capEmptySensor;
    }

    public boolean getCapFullSensor() throws JposException{
        CheckOpened();
        return capFullSensor;
    }

    public boolean getCapNearEmptySensor() throws JposException{
        CheckOpened();
        return capNearEmptySensor;
    }

    public boolean getCapNearFullSensor() throws JposException{
        CheckOpened();
        return capNearFullSensor;
    }

    public boolean getAsyncMode() throws JposException {
        CheckOpened();
        return asyncMode;
    }

    public void setAsyncMode(boolean asyncMode) throws JposException{
        CheckOpened();
        this.asyncMode = asyncMode;
    }

    public int getAsyncResultCode() throws JposException{
        CheckOpened();
        return asyncResult;
    }

    public int getAsyncResultCodeExtended() throws JposException {
        return asyncResultCodeExtended;
    }

    public String getCurrencyCashList() throws JposException{
        CheckOpened();
        return currencyCashList;
    }

    public String getCurrencyCode() throws JposException{

        CheckOpened();
        return currencyCode;
    }

    /**
     * Stored without checks. It becomes the currency of the Denomination objects built by
     * dispenseCash, SetCashboxCounts and dispenseChange, and the filter in SetDenominations and
     * UpdateItemsAccepted. The first Idle status overwrites it with the first acceptable item's
     * currency.
     */
    public void setCurrencyCode(String currencyCode) throws JposException{
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCodeList() throws JposException{
        CheckOpened();
        return currencyCodeList;
    }

    public int getCurrentExit() throws JposException{
        CheckOpened();
        return currentExit;
    }

    /**
     * deviceExits is 1, so exit 1 is the only valid value. currentExit already holds 1, so there
     * is nothing to store.
     */
    public void setCurrentExit(int currentExit) throws JposException{
        if(currentExit != 1){
            throw new JposException(JposConst.JPOS_E_ILLEGAL);
        }
    }

    public int getDeviceExits() throws JposException {
        CheckOpened();
        return deviceExits;
    }

    public int getDeviceStatus() throws JposException{
        CheckOpened();
        return deviceStatus;
    }

    public String getExitCashList() throws JposException{
        CheckOpened();
        return exitCashList;
    }

    public int getFullStatus() throws JposException{
        CheckOpened();
        return fullStatus;
    }

    /**
     * Takes UnifiedPOS cash counts, "coins;notes". Example: "5:2,10:1;" splits on ';' into one
     * element, because String.split drops trailing empty strings, so the note check passes.
     * "5:2;20:1" has a non-empty second part and is refused, since only coins can be dispensed.
     */
    public void dispenseCash(String cashCounts) throws JposException {
        String methodName = "dispenseCash";
        logger.entering(className, methodName, cashCounts);
        CheckOpenedAndClaimed();
        String requests[] = cashCounts.split(";");
        if(requests.length > 1 && !requests[1].equals(""))
        {
            logger.severe("This device, can't dispense notes.");
            JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL,"This device can only dispense coins.");
            logger.throwing(className, methodName, ex);
            throw ex;
        }
        else if(requests.length > 0 && requests[0].equals(""))
        {
            // An empty request splits into a single empty element, which ends up here.
            logger.warning("Nothing in the request.");
            JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL,"Nothing in the Request.");
            logger.throwing(className, methodName, ex);
            throw ex;

        }
        ArrayList<DenominationQty> itemsList = new ArrayList<>();
        // Each comma-separated item must be "denomination:quantity". An item such as "5" yields
        // one part and is refused before any parsing.
        String coinItems[] = requests[0].split(",");
        try {

            for (String coinRequest : coinItems) {
                String coinRequestItems[] = coinRequest.split(":");
                if (coinRequestItems.length < 2) {
                    logger.warning("Unable to parse request string.");
                    JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Unable to parse request string.");
                    logger.throwing(className, methodName, ex);
                    throw ex;
                }
                int denomination = Integer.parseInt(coinRequestItems[0]);
                int quantity = Integer.parseInt(coinRequestItems[1]);
                // Denominations must be at least 1 and quantities at least 0, so a zero quantity
                // such as "5:0" is accepted.
                if (denomination < 1 || quantity < 0) {
                    logger.warning("String contains, invalid values.");
                    JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Unable to parse request string.");
                    logger.throwing(className, methodName, ex);
                    throw ex;
                }
                // The denomination takes the service's current currencyCode; the request string
                // carries no currency.
                itemsList.add(new DenominationQty(new Denomination(currencyCode, denomination), quantity));
            }
        }catch( NumberFormatException ex){
            logger.warning("Unable to parse request string.");
            JposException jex = new JposException(JposConst.JPOS_E_ILLEGAL, "Unable to parse request string.", ex);
            logger.throwing(className, methodName, jex);
            throw jex;
        }
        try {

            // The device is asked first so nothing moves on a request it cannot fill. The
            // JposException thrown here is not a DeviceException, so it leaves the method without
            // being wrapped again.
            if (!device.CanDispenseDenominations(itemsList)) {
                logger.warning("Device reports not being able to dispense request.");
                JposException ex = new JposException(JposConst.JPOS_E_FAILURE, "Device reports not being able to dispense request.");
                logger.throwing(className, methodName, ex);
                throw ex;
            }

            device.DispenseDenominations(itemsList);
        }catch(DeviceException ex)
        {
            logger.warning("Error while trying to dispense.");
            JposException jex = new JposException(JposConst.JPOS_E_FAILURE, "Error while trying to dispense.", ex);
            logger.throwing(className, methodName, jex);
            throw jex;
        }
        logger.exiting(className, methodName);
    }

    /**
     * Same check-then-act pattern as dispenseCash, but the device chooses the coins for a total
     * amount in currencyCode.
     */
    public void dispenseChange(int amount) throws JposException{
        String methodName = "dispenseChange";
        logger.entering(className, methodName, amount);
        CheckOpenedAndClaimed();
        try {

            if (!device.CanDispenseAmount(currencyCode, amount)) {
                logger.warning("Device reports not being able to dispense request.");
                JposException ex = new JposException(JposConst.JPOS_E_FAILURE, "Device reports not being able to dispense request.");
                logger.throwing(className, methodName, ex);
                throw ex;
            }
            device.DispenseAmount(currencyCode,amount);
        }catch(DeviceException ex)
        {
            logger.warning("Error while trying to dispense.");
            JposException jex = new JposException(JposConst.JPOS_E_FAILURE, "Error while trying to dispense.", ex);
            logger.throwing(className, methodName, jex);
            throw jex;
        }

        logger.exiting(className, methodName);
    }

    /**
     * Sorts the dispensable denominations by value and writes "value:qty,...;" into cashCounts[0].
     * Example: 10×3 and 5×4 become "5:4,10:3;". discrepancy[0] is always false.
     */
    public void readCashCounts(String[] cashCounts, boolean[] discrepancy) throws JposException{
        String methodName = "readCashCounts";
        logger.entering(className, methodName);
        CheckOpenedAndClaimed();
        try {
            List<DispenserDenominationInfo> denominations = device.getDispensableDenominations();
            // The list from the device is sorted in place, ascending by denomination value.
            denominations.sort((d1,d2) -> d1.getDenomination().getValue() - d2.getDenomination().getValue());
            StringBuilder sb = new StringBuilder();
            for (Iterator<DispenserDenominationInfo> iterator = denominations.iterator(); iterator.hasNext(); ) {
                DispenserDenominationInfo item = iterator.next();
                sb.append(item.getDenomination().getValue());
                sb.append(":");
                sb.append(item.getQuantity());
                if(iterator.hasNext()){
                    sb.append(",");
                }
            }
            sb.append(";");
            // Per the JavaPOS out-parameter convention, both arrays are supplied by the caller
            // with at least one element.
            cashCounts[0] = sb.toString();
            discrepancy[0] = false; // Discrepancies are not detected.
        } catch (DeviceException e) {
            logger.log(Level.SEVERE, "Error while trying to read cashcounts: {0}", e.getMessage());
            JposException jex = new JposException(JposConst.JPOS_E_FAILURE, "Error while trying to read cashcounts.", e);
            logger.throwing(className, methodName, jex);
            throw jex;
        }

        logger.exiting(className, methodName);
    }
    public void deleteInstance() throws JposException{
        System.out.println("deleteInstance");
    }

    /**
     * Holds whatever the last checkHealth produced, and "" until checkHealth has run.
     */
    public String getCheckHealthText() throws JposException{
        return checkHealthText;
    }


    /**
     * Synchronized so claimed is read under the same monitor that claim and release use to change
     * it.
     */
    public synchronized boolean getClaimed() throws JposException
    {
        CheckOpened();
        return claimed;
    }

    public boolean getDeviceEnabled() throws JposException{
        CheckOpened();
        return deviceEnabled;
    }

    /**
     * Enabling creates a fresh EventThread bound to the callbacks from open. Disabling closes it
     * and drops the reference, so any status or data event raised while disabled is skipped by
     * InvokeDeviceStatusEvent and InvokeDataEvent.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException{
        String methodName = "setDeviceEnabled";
        logger.entering(className, methodName, deviceEnabled);
        CheckOpened();

        if(deviceEnabled)
        {
            eventThread = new EventThread(this, this.callbacks);
        }
        else{
            if(eventThread != null) {
                eventThread.Close();
            }
            eventThread = null;
        }
        this.deviceEnabled = deviceEnabled;
        logger.exiting(className, methodName);
    }

    public String getDeviceServiceDescription() throws JposException{
        CheckOpened();
        return deviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException{
        CheckOpened();
        return deviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException{
        CheckOpened();
        return freezeEvents;
    }

    /**
     * The event thread is notified only when the value actually changes, so setting the same value
     * twice does nothing.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException{
        String methodName = "setFreezeEvents";
        logger.entering(className, methodName, freezeEvents);
        CheckOpened();
        if(this.freezeEvents != freezeEvents){
            this.freezeEvents = freezeEvents;
            if(eventThread != null) {
                eventThread.Notify();
            }
        }
        logger.exiting(className, methodName);
    }

    public String getPhysicalDeviceDescription() throws JposException{
        CheckOpened();
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException{
        CheckOpened();
        return physicalDeviceName;
    }

    public int getState() throws JposException{
        CheckOpened();
        return state;
    }



    /**
     * timeout is in milliseconds and any negative value is refused. If the device is free, the
     * claim is immediate. With 0, the wait loop never runs, so a held claim fails at once with
     * JPOS_E_TIMEOUT. Example: timeout 500 with the holder releasing at 200 ms: notifyAll wakes
     * this caller, claimed is false, the loop ends and the claim is taken.
     */
    public synchronized void claim(int timeout) throws JposException{
        String claimMethodName = "claim";
        logger.entering(className, claimMethodName, timeout);
        if(timeout < 0)
        {
            JposException ex =  new JposException(JposConst.JPOS_E_ILLEGAL, "Timeout should be 0 or greator.");
            logger.throwing(className, claimMethodName, ex);
            throw ex;
        }
        if(!claimed)
        {
            this.claimed = true;
        }
        else {
            try {
                // wait() lets the owner's release() in while this caller waits.
                long end = System.currentTimeMillis() + timeout;
                // Remaining time is recomputed from the fixed end time. A wakeup that finds
                // claimed still true, for instance because another waiter took it first, resumes
                // waiting only for what is left.
                for (long left = timeout; claimed && left > 0; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException ignore) {
            }
            // Whether the loop ended by timeout, release or interruption, the claim state at this
            // point decides success or JPOS_E_TIMEOUT.
            if(claimed)
            {
                JposException ex = new JposException(JposConst.JPOS_E_TIMEOUT);
                logger.throwing(className, claimMethodName, ex);

                throw ex;
            }
            this.claimed = true;

        }

        logger.exiting(className, claimMethodName);
    }

    /**
     * opened is cleared before the device calls, so the service counts as closed even if Close or
     * close fails. Failures from either call are logged and close still completes.
     */
    public void close() throws JposException{
        String closeMethodName = "close";
        logger.entering(className,closeMethodName);
        if(!opened){
            logger.warning("Device Closed");
            JposException ex = new JposException(JposConst.JPOS_E_CLOSED);
            logger.throwing(className,closeMethodName,ex);
            throw ex;
        }
        try {
            opened = false;
            device.Close();
            device.close();
        }catch(Exception ex){
            logger.warning("Error closing device: " + ex.getMessage());
            JposException jex = new JposException(JposConst.JPOS_E_FAILURE, "Error, while closing device.", ex);
            logger.throwing(className, closeMethodName, jex);
        }
        logger.exiting(className, closeMethodName);
    }

    /**
     * level is not used. The text becomes the first error message if there is one, otherwise the
     * first warning, otherwise "No Issues."; callers read it through getCheckHealthText.
     */
    public void checkHealth(int level) throws JposException{
        String checkHealthMethodName = "checkHealth";
        logger.entering(className,checkHealthMethodName,level);
        try {
            Collection<DeviceMessage> errors = device.getDeviceErrors();
            if(errors.size() > 0)
            {
                checkHealthText = errors.iterator().next().getMessage();
            }
            else{
                Collection<DeviceMessage> warnings = device.getDeviceWarnings();
                if(warnings.size() > 0)
                {
                    checkHealthText = warnings.iterator().next().getMessage();
                }
                else {
                    checkHealthText = "No Issues.";
                }
            }

        }
        catch (DeviceException e)
        {
            logger.warning("Error checking health: " + e.getMessage());
            JposException ex = new JposException(JposConst.JPOS_E_FAILURE, "Error checking health.", e);
            logger.throwing(className, checkHealthMethodName, ex);
            throw ex;
        }
        logger.exiting(className, checkHealthMethodName);
    }

    /**
     * The command number selects a helper, which gets data and object unchanged. The text-based
     * helpers read or write element 0 of object cast to String[]. Commands with no case, such as 2
     * or 8, only log the exit.
     */
    public void directIO(int command, int[] data, Object object) throws JposException {
        String directIoMethodName = "directIO";
        logger.entering(className, directIoMethodName, new Object[]{command, data, object});
        System.out.println("directIO:" + command);
        switch(command)
        {
            case 0:{
                 GetDenominations(data, object);
                 break;
            }
            case 1: {
                SetDenominations(data, object);
                break;
            }
            case 3: {
                GetFloat(data, object);
                break;
            }
            case 4: {
                SetFloat(data, object);
                break;
            }
            case 5: //Fill
            {
                StartFill(data, object);
                break;
            }
            case 6:
            {
                EndFill(data, object);
                break;
            }
            case 7: //Move Currency
            {
                MoveNotes(data, object);
                break;
            }
            case 9:{
                ReadCashboxCounts(data, object);
                break;
            }
            case 10:{
                SetCashboxCounts(data, object);
                break;
            }
            default:
            {
                logger.exiting(className, directIoMethodName);
                break;
            }
        }
    }
    /**
     * Writes "value:enabled,..." in the device's collection order, with 1 for enabled and 0 for
     * disabled. Example: 5 enabled and 10 disabled give "5:1,10:0". No ';' is appended, unlike the
     * input format of SetDenominations.
     */
    private void GetDenominations(int[] data, Object object) throws JposException {
        try {
            Collection<AcceptableItem> acceptableItems = device.getAcceptableItems();
            StringBuilder  sb = new StringBuilder();
            for(Iterator<AcceptableItem> it = acceptableItems.iterator(); it.hasNext();)
            {
                AcceptableItem item  = it.next();
                sb.append(item.getValue());
                sb.append(":");
                sb.append(item.getEnabled() ? "1" : "0");
                if(it.hasNext()){
                    sb.append(",");
                }
            }
            ((String[])object)[0] = sb.toString();
        } catch (DeviceException e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"Unable to Read Accepted items at this time", e);
        }
    }
    /**
     * Only items whose currency matches currencyCode and whose value matches are changed;
     * requested values with no match are skipped. Any enabled number other than 1 disables the
     * item. Example: "5:1,10:0;" enables 5, disables 10, and sends just those two items to
     * UpdateDenominationAcceptance.
     */
    private void SetDenominations(int[] data, Object object) throws JposException{
        /**
         Request format: "value:enabled,value:enabled,...;" for coins; anything after ';' is ignored.
         */
        String request  = ((String[])(object))[0];
        try {
            Collection<AcceptableItem> acceptableItems = device.getAcceptableItems();
            List<AcceptableItem> updatedItems = new ArrayList<>();
            String[] notes_coins = request.split(";");
            String[] coins = notes_coins[0].split(",");
            for(String coin : coins)
            {
                String[] itemRequest = coin.split(":");
                int value = Integer.parseInt(itemRequest[0]);
                int enabled = Integer.parseInt(itemRequest[1]);
                for(AcceptableItem item : acceptableItems)
                {
                    if(item.getCurrencyCode().compareTo(currencyCode) == 0 && item.getValue() == value) {
                        // Changes the AcceptableItem object returned by the device, then collects
                        // it for the single update call after the loop.
                        item.setEnabled(enabled == 1);
                        updatedItems.add(item);
                        break;
                    }
                }
            }
            device.UpdateDenominationAcceptance(updatedItems);
        } catch (DeviceException e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"Unable to Read Accepted items at this time", e);
        }

    }
    /**
     * Target float quantity per denomination value, kept only in this object. SetFloat (command 4)
     * fills it and GetFloat (command 3) reads it; nothing here sends it to the device.
     */
    private Map<Integer, Integer> floatLevels = new HashMap<>();
    /**
     * Takes "value:qty,..." with no ';' section. Example: "5:20,10:15" stores 5→20 and 10→15.
     * Values not named keep their earlier levels, and either branch leaves qty stored under value.
     */
    private void SetFloat(int[] data, Object object) throws JposException{
        String floatString = ((String[])object)[0];
        String floatItems[] = floatString.split(",");
        for(String item : floatItems)
        {
            String floatValue[] = item.split(":");
            int value = Integer.parseInt(floatValue[0]);
            int qty = Integer.parseInt(floatValue[1]);
            if(floatLevels.containsKey(value)) {
                floatLevels.replace(value, qty);
            }
            else{
                floatLevels.put(value, qty);
            }
        }
    }

        /**
         Returns "value:qty,..." for each RE or Hopper store's denomination.
         */
    private void GetFloat(int[] data, Object object) throws JposException {
        // Starts from every store named RE… or Hopper…, keyed by that store's denomination with a
        // level of 0. floatLevels then overwrites the matching keys. Example: RE1 holds 5, Hopper1
        // holds 10, floatLevels {5:20, 50:3} → 5:20 and 10:0, while 50 is dropped. Output follows
        // HashMap order, not value order.
        try {
            Collection<CashStore> stores = device.get_Stores();

            Map<Integer, Integer> denominationsQtys = new HashMap<>();
            for(CashStore store : stores)
            {
                if(store.get_Name().startsWith("RE") || store.get_Name().startsWith("Hopper")) {
                    // Only the first assigned denomination of each store is used.
                    Denomination denomination = store.get_Assingment().iterator().next();
                    denominationsQtys.put(denomination.getValue(), 0);
                }
            }
            for(Map.Entry<Integer, Integer> floatValue : floatLevels.entrySet())
            {
                if(denominationsQtys.containsKey(floatValue.getKey())){
                    denominationsQtys.put(floatValue.getKey(), floatValue.getValue());
                }
            }
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<Integer, Integer> floatValue : denominationsQtys.entrySet())
            {

                sb.append(floatValue.getKey());
                sb.append(":");
                sb.append(floatValue.getValue());
                sb.append(",");
            }
            // Each entry was written with a trailing comma, so the last character is cut before
            // storing the result.
            String s = sb.toString();
            ((String[]) object)[0] = s.substring(0, s.length() - 1);
        } catch (DeviceException e) {

            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Error, retireving float values");
        }
    }
    /**
     * Ends fill mode and reports the quantities the device counted during the fill. The first
     * CurrencyCounts argument is an empty collection and the second holds the fill quantities;
     * getString() goes into element 0.
     */
    private void EndFill(int[] data, Object object) throws JposException {
        try {
            DepositSummary summary = device.EndFill();
            Collection<DenominationQty> denominations = summary.getDenominationQuantitys();
            Collection<DenominationQty> emptyDenominations = new ArrayList<>();
            CurrencyCounts currencyCounts = new CurrencyCounts(emptyDenominations, denominations);
            ((String[])object)[0] = currencyCounts.getString();

        } catch (DeviceException ex) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Error, while ending fill mode. : " + ex.getMessage());
        }

    }
    /**
     * Puts the device in fill mode. Command 5 must come before command 6 (EndFill), which closes
     * the fill and returns its summary.
     */
    private void StartFill(int[] data, Object object) throws JposException {
        try {
            device.StartFill();
        } catch (DeviceException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to Start Fill Mode.");
        }
    }
    /**
     * Input is "value,value,...". For each value, every RE… or Hopper… store whose first assigned
     * denomination matches and which holds at least one item is purged to "Cashbox". Example:
     * "5,10" empties the 5 and 10 stores, while an already empty store is skipped. Non-numeric
     * entries raise NumberFormatException from parseInt.
     */
    private void MoveNotes(int[] data, Object object)  throws JposException{
        String itemsToMoveString = "";

        try {
            Collection<CashStore> stores = device.get_Stores();
            itemsToMoveString = ((String[])object)[0];
            System.out.println("MoveNotes: " + itemsToMoveString);
            String[] denominationsToMove = itemsToMoveString.split(",");
            for(String denom : denominationsToMove)
            {
                System.out.println("denom: " + denom);
                int itemValue = Integer.parseInt(denom);
                for (CashStore store : stores) {
                    if (store.get_Name().startsWith("RE") || store.get_Name().startsWith("Hopper")) {
                        Denomination assignment = store.get_Assingment().iterator().next();
                        System.out.println("get_Assingment()");
                        Collection<DenominationQty> c = store.get_Contents();
                        int count = 0;
                        System.out.println("get_Contents()");
                        // Adds up the quantities of all contents in the store, so it counts as
                        // non-empty if any denomination is present.
                        for (DenominationQty dc : c) {
                            count += dc.getQty();
                        }
                        if (assignment.getValue() == itemValue && count > 0) {
                            store.Purge("Cashbox");
                        }
                    }
                }
            }

        } catch (DeviceException ex) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to Move Notes.");
        }
    }
    /**
     * Parses the same "denomination:quantity,...;" coin format as dispenseCash, with the same
     * checks. It then replaces the contents of the store named "CB" or "Cashbox". Example:
     * "5:100,10:40;" sets that store to 100 of 5 and 40 of 10 in currencyCode.
     */
    private void SetCashboxCounts(int[] data, Object object) throws JposException
    {

        String cashCounts = ((String[])object)[0];
        String requests[] = cashCounts.split(";");
        if(requests.length > 1 && !requests[1].equals(""))
        {
            logger.severe("This device doesnt contain notes.");
            JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL,"This device doesnt contain notes.");
            logger.throwing(className, "SetCashboxCounts", ex);
            throw ex;
        }
        else if(requests.length > 0 && requests[0].equals(""))
        {
            logger.severe("This device doesnt contain notes.");
            JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL,"This device doesnt contain notes.");
            logger.throwing(className, "SetCashboxCounts", ex);
            throw ex;
        }
        ArrayList<DenominationQty> itemsList = new ArrayList<>();
        String coinItems[] = requests[0].split(",");
        try {

            for (String coinRequest : coinItems) {
                String coinRequestItems[] = coinRequest.split(":");
                if (coinRequestItems.length < 2) {
                    logger.warning("Unable to parse request string.");
                    JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Unable to parse request string.");
                    logger.throwing(className, "dispenseCash", ex);
                    throw ex;
                }
                int denomination = Integer.parseInt(coinRequestItems[0]);
                int quantity = Integer.parseInt(coinRequestItems[1]);
                if (denomination < 1 || quantity < 0) {
                    logger.warning("String contains, invalid values.");
                    JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Unable to parse request string.");
                    logger.throwing(className, "dispenseCash", ex);
                    throw ex;
                }
                System.out.println("Add DenominationQty item:" + currencyCode + denomination + " " + quantity);
                itemsList.add(new DenominationQty(new Denomination(currencyCode, denomination), quantity));
            }
        }catch( NumberFormatException ex){
            logger.warning("Unable to parse request string.");
            JposException jex = new JposException(JposConst.JPOS_E_ILLEGAL, "Unable to parse request string.", ex);
            logger.throwing(className, "dispenseCash", jex);
            throw jex;
        }
        try {
            Collection<CashStore> stores = device.get_Stores();
            CashStore cashBox = null;
            for(CashStore store : stores)
            {
                System.out.println("Store name:" + store.get_Name());
                // The first store with either name wins, and the search stops there.
                if(store.get_Name().compareTo("CB") == 0 || store.get_Name().compareTo("Cashbox") == 0) {
                    cashBox = store;
                    break;
                }
            }
            // This JposException is not a DeviceException, so it passes the catch below unchanged.
            if(cashBox == null)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cant Set Cashbox contents at this time.");
            }
            cashBox.SetContent(itemsList);
        }catch(DeviceException ex)
        {
            logger.warning("Error while trying to dispense.");
            JposException jex = new JposException(JposConst.JPOS_E_FAILURE, "Error while trying to dispense.", ex);
            logger.throwing(className, "dispenseCash", jex);
            throw jex;
        }
        logger.exiting(className, "dispenseCash");
    }
    /**
     * data[0] is set to 0 before anything else. The output lists every denomination assigned to
     * the cashbox once, ascending, with its counted quantity or 0 if not present. Example:
     * assignments 5, 10 and 20 with contents 10×7 give entries 5:0, 10:7, 20:0, which are
     * formatted through CurrencyCounts.
     */
    private void ReadCashboxCounts(int[] data, Object object) throws JposException{
        data[0] = 0;
        try {
            Collection<CashStore> stores = device.get_Stores();
            CashStore cashbox = null;
            for (CashStore cashStore : stores) {
                if(cashStore.get_Name().compareTo("CB") == 0 || cashStore.get_Name().compareTo("Cashbox") == 0)
                {
                    cashbox = cashStore;
                    break;
                }
            }
            if(cashbox == null)
                throw new JposException(JposConst.JPOS_E_FAILURE,"Can't Find Cashbox.");

            // Build list based off of Denominations.
            // Matching Contents
            // Replace with qty.
            Collection<Denomination> assignments = cashbox.get_Assingment();
            ArrayList<DenominationQty> updated_contents = new ArrayList<>();
            Collection<DenominationQty> contents = cashbox.get_Contents();


            for(Denomination denomination : assignments)
            {
                boolean found = false;
                for(DenominationQty content : contents)
                {
                    // A content entry matches only when both the currency code and the value equal
                    // the assigned denomination's.
                    if(content.getDenomination().getCurrencyCode().compareTo(denomination.getCurrencyCode()) == 0 && content.getDenomination().getValue() == denomination.getValue())
                    {
                        updated_contents.add(content);
                        found = true;
                        break;
                    }

                }
                if(!found)
                    updated_contents.add(new DenominationQty(denomination, 0));
            }
            updated_contents.sort((a,b) -> a.getDenomination().getValue() - b.getDenomination().getValue());
            Collection<DenominationQty> emptyDenominations = new ArrayList<>();
            CurrencyCounts currencyCounts = new CurrencyCounts(emptyDenominations, updated_contents);
            ((String[])object)[0] = currencyCounts.getString();

        } catch (DeviceException e) {
            // The stack trace is printed here because the JposException thrown next does not carry
            // the DeviceException as its cause.
            e.printStackTrace();
            throw new JposException(JposConst.JPOS_E_FAILURE,"Failure from device.");
        }
    }

    private boolean capCompareFirmwareVersion;
    private int capPowerReporting;
    private boolean capStatisticsReporting;
    private boolean capUpdateFirmware;
    private boolean capUpdateStatistics;
    private String checkHealthText;
    /**
     * Read and written only under this object's monitor, in claim, release and getClaimed;
     * initializeProperties also resets it during open.
     */
    private boolean claimed;
    private boolean dataEventEnabled;
    private boolean deviceEnabled;
    private String deviceServiceDescription;
    private int deviceServiceVersion;
    private boolean freezeEvents;
    private int powerNotify;
    private int powerState;
    private String physicalDeviceDescription;
    private String physicalDeviceName;
    private boolean asyncMode;
    private int asyncResult;
    private int asyncResultCodeExtended;
    private boolean capDeposit;
    private boolean capDepositDataEvent;
    private boolean capDiscrepancy;
    private boolean capEmptySensor;
    private boolean capFullSensor;
    private boolean capJamSensor;
    private boolean capNearEmptySensor;
    private boolean capNearFullSensor;
    private boolean capPauseDeposit;
    private boolean capRealTimeData;
    private boolean capRepayDeposit;
    private String currencyCashList;
    private String currencyCode;
    private String currencyCodeList;
    private int currentExit;
    private int currentService;
    /**
     * Running total in currencyCode for the current deposit. beginDeposit zeroes it and
     * UpdateItemsAccepted adds to it.
     */
    private int depositAmount;
    private String depositCashList;
    private String depositCodeList;
    private int depositStatus;
    private int deviceExits;
    private int deviceStatus;
    private String exitCashList;
    private int fullStatus;
    /**
     * Boxed Boolean; initializeProperties sets it to false before any getter can pass CheckOpened.
     */
    private Boolean realTimeDataEnabled;

    /**
     * Created in open from the configured port. Every device-facing method uses it without a null
     * check, so those methods depend on open having run.
     */
    private BCRDevice device;
    private EventCallbacks callbacks;
    /**
     * False until the first Idle status loads the currency data. Reset by initializeProperties and
     * by an Initializing status, so the next Idle reloads it.
     */
    private boolean deviceInitialized;
    /**
     * Set true only at the end of a successful open and cleared first thing in close; CheckOpened
     * gates most methods on it.
     */
    private boolean opened = false;
    private JposEntry jposEntry;
    private int state = JposConst.JPOS_S_CLOSED;
    /**
     * Distinct accepted values, sorted ascending, built from the acceptable items of all
     * currencies.
     */
    List<Integer> currencyItems;
    /**
     * Keys are the values in currencyItems and each value is the count accepted in the current
     * deposit. Keys are fixed at load time, so counts for other values are ignored.
     */
    SortedMap<Integer, Integer> acceptedCurrencyTotals;
    private Collection<AcceptableItem> acceptableItems;
    /**
     * Non-null only while the device is enabled; every event-raising helper checks it first.
     */
    private EventThread eventThread;

    /**
     * Runs during open after the listeners are registered and before the status replay. It resets
     * claimed and deviceInitialized to false, so the replayed Idle status loads the currency data.
     */
    private void initializeProperties()
    {
        this.capCompareFirmwareVersion = false;
        this.capPowerReporting = JposConst.JPOS_PR_ADVANCED;
        this.capStatisticsReporting = false;
        this.capUpdateFirmware = false;
        this.capUpdateStatistics = false;
        this.checkHealthText = "";
        this.claimed = false;
        this.dataEventEnabled = false;
        this.deviceEnabled = false;
        this.deviceServiceDescription = "BCR Cash Changer UnifiedPOS Compatible Service Driver, (c)2022 Example Vendor";
        // JavaPOS version encoding, major×1,000,000 + minor×1,000 + build, which gives 1.13.0 and
        // matches the 113 service interface.
        this.deviceServiceVersion = 1_013_000;
        this.freezeEvents = false;
        this.powerNotify = JposConst.JPOS_PN_DISABLED;
        this.powerState = JposConst.JPOS_PS_UNKNOWN;
        this.physicalDeviceDescription = "Example Vendor BCR Banknote Recycler.";
        this.physicalDeviceName = "Example Vendor BCR.";
        this.asyncMode = false;
        this.asyncResult = JposConst.JPOS_SUCCESS;
        this.asyncResultCodeExtended = 0;
        this.capDeposit = true;
        this.capDepositDataEvent = true;
        this.capDiscrepancy = false;
        this.capEmptySensor = true;
        this.capFullSensor = true;
        this.capJamSensor = true;
        this.capNearEmptySensor = true;
        this.capNearFullSensor = true;
        this.capPauseDeposit = false;
        this.capRealTimeData = true;
        this.capRepayDeposit = true;
        this.currencyCashList = "";
        // Empty until the first Idle status sets it from the device's acceptable items.
        this.currencyCode = "";
        this.currencyCodeList = "";
        this.currentExit = 1;
        this.currentService = 0;
        this.depositAmount = 0;
        this.depositCashList = "";
        this.depositCodeList = "";
        this.depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_END;
        this.deviceExits = 1;
        this.deviceStatus = CashChangerConst.CHAN_STATUS_OK;
        this.exitCashList = ";";
        this.fullStatus = CashChangerConst.CHAN_STATUS_OK;
        this.realTimeDataEnabled = false;
        this.deviceInitialized = false;
    }

    /**
     * setJposEntry must have been called first, because the port name comes from its "portName"
     * property. The device is opened and its listeners attached, properties are reset, then the
     * current status is applied as if it had just changed. opened becomes true only after every
     * step succeeds, so a failed open leaves the service closed and open can be tried again.
     */
    public void open(String logicalName, EventCallbacks cb) throws JposException{
        String openMethodName = "open";
        logger.entering(className, openMethodName, new Object[]{logicalName, cb});
        if(opened){
            logger.warning("Device already opened.");
            JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Device already opened.");
            logger.throwing(className, openMethodName, ex);
            throw ex;
        }
        callbacks = cb;
        JposEntry.Prop prop = jposEntry.getProp("portName");
        String portName = prop.getValueAsString();

        try{
            device = new BCRDevice(portName);
            logger.info("Native BCR Device Created");
            device.Open();
            logger.info("Native BCR Device Opened");
            //Add listeners:
            device.addDeviceStatusChangedListener((e) -> {
                try {
                    // The listener cannot throw the checked DeviceException, so a failure to read
                    // values from the device is only logged.
                    updateDeviceStatusFromCPIState(e);
                } catch (DeviceException ex) {
                    logger.warning("Unable to read values from BCR Device. " + ex.getMessage());
                }
            });
            // Each deposit summary from the device goes to UpdateItemsAccepted.
            device.addItemsDepositedListener((e) -> UpdateItemsAccepted(e));

            //Set properties
            initializeProperties();
            //Sync methods to bring current status up to date.
            DeviceStatus currentDeviceState = device.getDeviceStatus();
            // If the device is already Idle, this loads the currency lists and zeroes the totals
            // now, because deviceInitialized was just reset.
            updateDeviceStatusFromCPIState(currentDeviceState);
            opened = true;
        }
        catch (DeviceException ex)
        {
            logger.warning("Unable to create BCR Device. " + ex.getMessage());
            JposException jex = new JposException(JposConst.JPOS_E_FAILURE, "Unable to create BCR Device", ex);
            logger.throwing(className, openMethodName, jex);
            throw jex;
        }
        logger.exiting(className, openMethodName);
    }

    /**
     * notifyAll wakes every thread waiting in claim. Each re-checks claimed after reacquiring the
     * monitor, so the first one in takes the claim and the rest keep waiting for their remaining
     * time.
     */
    public synchronized void release() throws JposException{
        String releaseMethodName = "release";
        logger.entering(className, releaseMethodName);
        if(claimed)
        {
            this.claimed = false;
            notifyAll();
            logger.exiting(className, releaseMethodName);
        }
        else {
            logger.warning("Device Not Claimed.");
            JposException ex = new JposException(JposConst.JPOS_E_NOTCLAIMED);
            logger.throwing(className, releaseMethodName, ex);
            throw ex;
        }
    }

    /**
     * Maps each device status to a JposConst state and power state, in that order.
     * Busy→BUSY/ONLINE, Closed→CLOSED/UNKNOWN, Disabled→ERROR/OFFLINE, Disconnected→ERROR/OFF,
     * Error→ERROR/ONLINE, Initializing→BUSY/OFFLINE, Idle→IDLE/ONLINE. Each update raises an event
     * only when its value changes. A status not listed changes nothing.
     */
    private void updateDeviceStatusFromCPIState(DeviceStatus status) throws DeviceException {

        switch (status) {
            case Busy:
                updateDeviceState(JposConst.JPOS_S_BUSY);
                updatePowerState(JposConst.JPOS_PS_ONLINE);
                break;
            case Closed:
                updateDeviceState(JposConst.JPOS_S_CLOSED);
                updatePowerState(JposConst.JPOS_PS_UNKNOWN);
                break;
            case Disabled:
                updateDeviceState(JposConst.JPOS_S_ERROR);
                updatePowerState(JposConst.JPOS_PS_OFFLINE);
                break;
            case Disconnected:
                updateDeviceState(JposConst.JPOS_S_ERROR);
                updatePowerState(JposConst.JPOS_PS_OFF);
                break;
            case Error:
                updateDeviceState(JposConst.JPOS_S_ERROR);
                updatePowerState(JposConst.JPOS_PS_ONLINE);
                break;
            case Idle:
                // Only the first Idle after open or after an Initializing status reloads values;
                // the data event then reports the refreshed lists.
                if(deviceInitialized == false) {
                    updateValuesFromDevice();
                    deviceInitialized = true;
                    InvokeDataEvent(0);
                }

                updateDeviceState(JposConst.JPOS_S_IDLE);
                updatePowerState(JposConst.JPOS_PS_ONLINE);
                break;
            case Initializing:
                deviceInitialized = false;
                updateDeviceState(JposConst.JPOS_S_BUSY);
                updatePowerState(JposConst.JPOS_PS_OFFLINE);
                break;
        }
    }

    /**
     * The first acceptable item sets currencyCode. The code lists come from a HashSet, so their
     * order is unspecified. Values are de-duplicated across currencies and sorted, so items 10, 5
     * and 10 give "5,10;" for both cash lists. acceptedCurrencyTotals is replaced with a zero for
     * each value, which drops any earlier counts.
     */
    private void updateValuesFromDevice() throws DeviceException {
        device.getDeviceName();
        acceptableItems = device.getAcceptableItems();
        HashSet<String> currencyCodes = new HashSet<>();
        currencyItems = new ArrayList<>();
        boolean firstTime = true;
        for(AcceptableItem acceptableItem : acceptableItems)
        {
            String currency = acceptableItem.getCurrencyCode();
            if(firstTime)
            {
                currencyCode = currency;
                firstTime = false;
            }
            if(!currencyCodes.contains(currency))
                currencyCodes.add(currency);

            int value = acceptableItem.getValue();
            if(!currencyItems.contains(value))
            {
                currencyItems.add(value);
            }
        }
        currencyCodeList = String.join(",", currencyCodes);
        depositCodeList = String.join(",", currencyCodes);
        Collections.sort(currencyItems);
        currencyCashList = currencyItems.stream().map(i -> i.toString()).collect(Collectors.joining(",")) + ";";
        depositCashList = currencyItems.stream().map(i -> i.toString()).collect(Collectors.joining(",")) + ";";
        acceptedCurrencyTotals = new TreeMap<>();
        for(Integer item : currencyItems)
        {
            acceptedCurrencyTotals.put(item,0);
        }
    }

    /**
     * powerState is updated on every change. An event is raised only when powerNotify is
     * JPOS_PN_ENABLED, and it uses the same status event path as state changes, carrying the power
     * code.
     */
    private void updatePowerState(int powerStatus)
    {
        if(powerState != powerStatus) {
            this.powerState = powerStatus;
            if(this.powerNotify == JposConst.JPOS_PN_ENABLED)
            {
                System.out.println("Sending Power State: " + powerStatus);
                InvokeDeviceStatusEvent(powerStatus);
            }
        }


    }
    /**
     * Gives readable names for the four states, used only in the state-change log line; other
     * codes print as numbers.
     */
    private String lookupDeviceState(int state){
        switch(state)
        {
            case JposConst.JPOS_S_BUSY: return "JPOS_S_BUSY";
            case JposConst.JPOS_S_CLOSED: return "JPOS_S_CLOSED";
            case JposConst.JPOS_S_ERROR: return "JPOS_S_ERROR";
            case JposConst.JPOS_S_IDLE: return "JPOS_S_IDLE";
            default: return String.valueOf(state);
        }
    }
    /**
     * A repeated state neither logs nor raises an event; a new state is stored before its status
     * event is signalled.
     */
    private void updateDeviceState(int state){
        if(this.state != state) {
            logger.info("Device State change to: " + lookupDeviceState(state));
            this.state = state;
            InvokeDeviceStatusEvent(state);
        }
    }

    /**
     * Dropped when no event thread exists, that is, while the device is disabled.
     */
    private void InvokeDeviceStatusEvent(int status){
        if(eventThread != null){
            eventThread.SignalStatusUpdateEvent(status);
        }
    }
    /**
     * The status argument is passed through to the event thread; each caller in this class passes
     * 0.
     */
    private void InvokeDataEvent(int status){
        if(eventThread != null){
            eventThread.SignalDataEvent(status);
        }
    }

    /**
     * Must be called before open, which reads "portName" from this entry.
     */
    public void setJposEntry(JposEntry entry) {
        this.jposEntry = entry;
    }

    public JposEntry getJposEntry() {
        return jposEntry;
    }

    private void CheckOpened() throws JposException {
        if(!opened) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open.");
        }
    }
    /**
     * Checks open first, so a closed service reports JPOS_E_CLOSED rather than JPOS_E_NOTCLAIMED.
     */
    private void CheckOpenedAndClaimed() throws JposException {
        CheckOpened();
        if(!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
        }
    }
    /**
     * Adds each reported quantity to its denomination's total, whatever the currency.
     * computeIfPresent ignores values that are not keys. depositAmount grows only by totals in
     * currencyCode. Example: 5×2, 10×1 and a total of 20 in currencyCode add 2 and 1 to those keys
     * and 20 to depositAmount, then raise a data event.
     */
    private void UpdateItemsAccepted(DepositSummary summary)
    {
        for(DenominationQty denominationQty : summary.getDenominationQuantitys()) {
            acceptedCurrencyTotals.computeIfPresent(denominationQty.getDenomination().getValue(), (k, v) -> v + denominationQty.getQty());
        }
        for(CurrencyValue item : summary.getTotalValues())
        {
            if(Objects.equals(item.getCurrencyCode(), currencyCode)) {
                depositAmount += item.getValue();
            }
        }
        InvokeDataEvent(0);
    }
}
