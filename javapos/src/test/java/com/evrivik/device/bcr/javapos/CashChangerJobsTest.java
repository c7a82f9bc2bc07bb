/*
 * Checks each job of the cash changer service from the application's side, with the BCR device
 * kept in memory standing in for a customer who feeds notes. Every test starts from a newly opened
 * control, and most claim and enable it before they do anything else. Notes are fed through
 * device(), which finds the device the service opened on COM1. directIO, cashCounts and next turn
 * out-parameters and asynchronous events into plain return values.
 */
package com.evrivik.device.bcr.javapos;

import com.evrivik.device.bcr.BCRDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.CashChanger;
import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The service's jobs, each through jpos.CashChanger, jpos.xml and the config loader as an application opens it. */
public class CashChangerJobsTest {

    private CashChanger cashChanger;

    @Before
    public void open() throws JposException {
        cashChanger = new CashChanger();
        cashChanger.open("BCRCashChanger");
    }

    @After
    public void close() throws JposException {
        // Skips the close when the control is already closed, so teardown does not depend on how a
        // test ended.
        if (cashChanger.getState() != JposConst.JPOS_S_CLOSED) {
            cashChanger.close();
        }
    }

    @Test
    public void openAndClose() throws JposException {
        assertEquals(JposConst.JPOS_S_IDLE, cashChanger.getState());
        assertEquals("EUR", cashChanger.getCurrencyCode());
        assertEquals("EUR", cashChanger.getCurrencyCodeList());
        assertEquals("EUR", cashChanger.getDepositCodeList());
        // These are the five values the device accepts, and all five sit before the ';'.
        assertEquals("500,1000,2000,5000,10000;", cashChanger.getCurrencyCashList());
        assertEquals("500,1000,2000,5000,10000;", cashChanger.getDepositCashList());
        assertTrue(cashChanger.getCapDeposit() && cashChanger.getCapRepayDeposit() && cashChanger.getCapRealTimeData());
        assertFalse(cashChanger.getCapPauseDeposit() || cashChanger.getCapDiscrepancy());
        assertEquals("Example Vendor BCR.", cashChanger.getPhysicalDeviceName());
        // UnifiedPOS packs a version as major*1,000,000 + minor*1,000 + build, so 1_013_000 is
        // 1.13.0.
        assertEquals(1_013_000, cashChanger.getDeviceServiceVersion());
        assertFalse(cashChanger.getRealTimeDataEnabled());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> cashChanger.setCurrentExit(2));

        // Closing and then opening again through the control must bring it back to idle.
        cashChanger.close();
        cashChanger.open("BCRCashChanger");
        assertEquals(JposConst.JPOS_S_IDLE, cashChanger.getState());

        // The same service, closed and opened again, reads the device's currency again.
        JposServiceConnection connection = JposServiceLoader.findService("BCRCashChanger");
        connection.connect();
        BCRCashChangerService service = (BCRCashChangerService) connection.getService();
        // Callbacks are null here, so this block reads only properties and never depends on events
        // being delivered.
        service.open("BCRCashChanger", null);
        service.close();
        service.open("BCRCashChanger", null);
        assertEquals("EUR", service.getCurrencyCode());
        assertEquals("500,1000,2000,5000,10000;", service.getCurrencyCashList());
        service.close();
        connection.disconnect();
    }

    @Test
    public void claimAndRelease() throws Exception {
        // Before any claim, both a job and release itself must fail with E_NOTCLAIMED.
        assertError(JposConst.JPOS_E_NOTCLAIMED, () -> cashChanger.dispenseChange(500));
        assertError(JposConst.JPOS_E_NOTCLAIMED, () -> cashChanger.release());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> cashChanger.claim(-1));
        cashChanger.claim(100);
        assertTrue(cashChanger.getClaimed());
        assertError(JposConst.JPOS_E_TIMEOUT, () -> cashChanger.claim(50));
        cashChanger.release();
        assertFalse(cashChanger.getClaimed());

        // A second caller waits for the claim and gets it as soon as the owner releases it.
        cashChanger.claim(100);
        // The 100 ms sleep lets the second thread start waiting before the release. get fails the
        // test if that claim has not finished within 500 ms.
        FutureTask<Void> waiting = new FutureTask<>(() -> { cashChanger.claim(1000); return null; });
        new Thread(waiting).start();
        Thread.sleep(100);
        cashChanger.release();
        waiting.get(500, TimeUnit.MILLISECONDS);
        assertTrue(cashChanger.getClaimed());
    }

    @Test
    public void eventsAreDeliveredByTheRules() throws Exception {
        // The one-element array lets the lambda record DataEventEnabled as it was inside the
        // listener. It should read false, because EventThread clears the flag before it fires a
        // DataEvent.
        boolean[] enabledInListener = {true};
        cashChanger.addDataListener(e -> enabledInListener[0] = dataEventEnabled());
        BlockingQueue<JposEvent> events = listen();
        assertEquals(0, cashChanger.getDataCount());
        claimAndEnable();

        // beginDeposit queues a DataEvent, but DataEventEnabled is still false, so the event stays
        // queued and DataCount reads 1.
        cashChanger.beginDeposit();
        assertEquals(1, cashChanger.getDataCount());
        cashChanger.setDataEventEnabled(true);
        assertTrue(next(events) instanceof DataEvent);
        assertFalse(enabledInListener[0]);
        assertFalse(cashChanger.getDataEventEnabled());

        // Each accepted note queues a further DataEvent, which is again held until the flag is
        // set.
        device().insert(1000);
        assertEquals(1, cashChanger.getDataCount());
        cashChanger.setDataEventEnabled(true);
        assertTrue(next(events) instanceof DataEvent);
        cashChanger.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);

        // DataEventEnabled is false by now, yet both status updates must still arrive, because
        // status events are never gated on that flag.
        directIO(5, "");
        assertEquals(JposConst.JPOS_S_BUSY, ((StatusUpdateEvent) next(events)).getStatus());
        directIO(6, "");
        assertEquals(JposConst.JPOS_S_IDLE, ((StatusUpdateEvent) next(events)).getStatus());
    }

    @Test
    public void freezeEventsHoldsEventsBack() throws Exception {
        BlockingQueue<JposEvent> events = listen();
        claimAndEnable();
        // Events are frozen before data events are enabled, so neither the deposit start nor the
        // note should reach the listeners. The queue therefore holds two DataEvents.
        cashChanger.setFreezeEvents(true);
        cashChanger.setDataEventEnabled(true);
        cashChanger.beginDeposit();
        device().insert(500);
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(2, cashChanger.getDataCount());

        // Unfreezing delivers one DataEvent and clears DataEventEnabled, so the second waits,
        // counted as 1, until the flag is set again.
        cashChanger.setFreezeEvents(false);
        assertTrue(next(events) instanceof DataEvent);
        assertEquals(1, cashChanger.getDataCount());
        cashChanger.setDataEventEnabled(true);
        assertTrue(next(events) instanceof DataEvent);
        assertEquals(0, cashChanger.getDataCount());
    }

    @Test
    public void deposit() throws JposException {
        claimAndEnable();
        cashChanger.beginDeposit();
        assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_START, cashChanger.getDepositStatus());
        insert(2000, 1000, 500);
        // 700 is not one of the device's values, so the note is handed back.
        assertFalse(device().insert(700));
        // Deposit counts list all five values, including those with zero notes. The amount is
        // 2000+1000+500 = 3500.
        assertEquals("500:1,1000:1,2000:1,5000:0,10000:0;", cashChanger.getDepositCounts());
        assertEquals(3500, cashChanger.getDepositAmount());
        cashChanger.endDeposit(CashChangerConst.CHAN_DEPOSIT_REPAY);
        assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, cashChanger.getDepositStatus());

        // A new deposit must start again from zero counts and a zero amount.
        cashChanger.beginDeposit();
        assertEquals(0, cashChanger.getDepositAmount());
        assertEquals("500:0,1000:0,2000:0,5000:0,10000:0;", cashChanger.getDepositCounts());
    }

    @Test
    public void payOutByCount() throws JposException {
        claimAndEnable();
        // Each note lands in the recycler for its value, so one 500 and one 1000 are available to
        // pay out.
        depositNotes(500, 1000);
        cashChanger.dispenseCash("500:1,1000:1;");
        // Cash counts cover only the three values the recyclers hold, whereas deposit counts cover
        // five.
        assertEquals("500:0,1000:0,2000:0;", cashCounts());

        // Each string is rejected as unreadable: a count after the ';', an empty string, a value
        // with no count, and a value that is not a number.
        for (String unreadable : new String[]{"500:1;1000:1", "", "500", "x:1"}) {
            assertError(JposConst.JPOS_E_ILLEGAL, () -> cashChanger.dispenseCash(unreadable));
        }
        // This request is well formed, but no 500 note is left, so it fails with E_FAILURE rather
        // than E_ILLEGAL.
        assertError(JposConst.JPOS_E_FAILURE, () -> cashChanger.dispenseCash("500:1;"));
    }

    @Test
    public void payOutAnAmount() throws JposException {
        claimAndEnable();
        depositNotes(2000, 1000, 500);
        // The device pays largest notes first. The 2000 is skipped because 1500/2000 = 0, then one
        // 1000 leaves 500, and one 500 leaves 0, so the 2000 stays.
        cashChanger.dispenseChange(1500);
        assertEquals("500:0,1000:0,2000:1;", cashCounts());
        // 1000 cannot be made from a single 2000 note, so the device finds no exact payment.
        assertError(JposConst.JPOS_E_FAILURE, () -> cashChanger.dispenseChange(1000));
    }

    @Test
    public void readCashCounts() throws JposException {
        claimAndEnable();
        depositNotes(1000, 2000, 1000);
        String[] cashCounts = new String[1];
        // Starting the flag at true proves that the service actually writes false.
        boolean[] discrepancy = {true};
        cashChanger.readCashCounts(cashCounts, discrepancy);
        assertEquals("500:0,1000:2,2000:1;", cashCounts[0]);
        assertFalse(discrepancy[0]);
    }

    @Test
    public void checkHealth() throws JposException {
        claimAndEnable();
        cashChanger.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("No Issues.", cashChanger.getCheckHealthText());
        // 450 notes meets the cashbox's high trigger of 450 but stays below its capacity of 500,
        // so it counts as nearly full. At 500 the cashbox is full.
        directIO(10, "500:450;");
        cashChanger.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Cashbox nearly full", cashChanger.getCheckHealthText());
        directIO(10, "500:500;");
        cashChanger.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Cashbox full", cashChanger.getCheckHealthText());
    }

    @Test
    public void acceptedNotes() throws JposException {
        claimAndEnable();
        assertEquals("500:1,1000:1,2000:1,5000:1,10000:1", directIO(0, ""));
        // Setting the count to 0 for 500 turns that value off, so the next 500 note is handed back
        // and adds nothing to the amount.
        directIO(1, "500:0;");
        assertEquals("500:0,1000:1,2000:1,5000:1,10000:1", directIO(0, ""));
        cashChanger.beginDeposit();
        assertFalse(device().insert(500));
        assertEquals(0, cashChanger.getDepositAmount());
    }

    @Test
    public void floatLevels() throws JposException {
        claimAndEnable();
        directIO(4, "500:10,1000:5");
        // Values are compared as a set, so their order does not matter. 2000 was never set and
        // must read 0.
        assertEquals(new HashSet<>(Arrays.asList("500:10", "1000:5", "2000:0")),
                new HashSet<>(Arrays.asList(directIO(3, "").split(","))));
    }

    @Test
    public void fill() throws JposException {
        claimAndEnable();
        // While a fill runs the state is busy, and notes go into the recyclers without adding to
        // the deposit amount.
        directIO(5, "");
        assertEquals(JposConst.JPOS_S_BUSY, cashChanger.getState());
        insert(500, 1000, 500);
        assertEquals(0, cashChanger.getDepositAmount());
        // Ending the fill returns the notes it took in and brings the state back to idle.
        assertEquals("500:2,1000:1;", directIO(6, ""));
        assertEquals(JposConst.JPOS_S_IDLE, cashChanger.getState());
        assertEquals("500:2,1000:1,2000:0;", cashCounts());
    }

    @Test
    public void moveToTheCashbox() throws JposException {
        claimAndEnable();
        depositNotes(500, 500, 1000);
        // Only the 500 recycler is emptied into the cashbox. The 1000 note stays where it was.
        directIO(7, "500");
        assertEquals("500:0,1000:1,2000:0;", cashCounts());
        assertEquals("500:2,1000:0,2000:0,5000:0,10000:0;", directIO(9, ""));
    }

    @Test
    public void cashboxCounts() throws JposException {
        claimAndEnable();
        assertEquals("500:0,1000:0,2000:0,5000:0,10000:0;", directIO(9, ""));
        directIO(10, "500:3,1000:2;");
        assertEquals("500:3,1000:2,2000:0,5000:0,10000:0;", directIO(9, ""));
        // As with dispenseCash, a count after the ';' is rejected.
        assertError(JposConst.JPOS_E_ILLEGAL, () -> directIO(10, "500:1;1000:1"));
    }

    /**
     * Lets a lambda throw the checked JposException, which Runnable cannot do.
     */
    private interface JposCall {
        void run() throws JposException;
    }

    /**
     * fail throws an AssertionError, which the catch below does not take, so a call that succeeds
     * fails the test.
     */
    private static void assertError(int errorCode, JposCall call) {
        try {
            call.run();
            fail("expected JposException " + errorCode);
        } catch (JposException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    private void claimAndEnable() throws JposException {
        cashChanger.claim(100);
        cashChanger.setDeviceEnabled(true);
    }

    /**
     * Gives null until a device has been opened on COM1.
     */
    private static BCRDevice device() {
        return BCRDevice.onPort("COM1");
    }

    private static void insert(int... notes) {
        for (int note : notes) {
            assertTrue(device().insert(note));
        }
    }

    /**
     * Runs one whole deposit with no change, leaving the notes in the recyclers.
     */
    private void depositNotes(int... notes) throws JposException {
        cashChanger.beginDeposit();
        insert(notes);
        cashChanger.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
    }

    private String cashCounts() throws JposException {
        String[] cashCounts = new String[1];
        // The discrepancy flag is ignored here; readCashCounts checks it on its own.
        cashChanger.readCashCounts(cashCounts, new boolean[1]);
        return cashCounts[0];
    }

    /**
     * The request goes in as element 0 and the service's reply comes back in the same slot. The
     * int data is not read.
     */
    private String directIO(int command, String request) throws JposException {
        String[] object = {request};
        cashChanger.directIO(command, new int[1], object);
        return object[0];
    }

    /**
     * Wraps the checked exception because a data listener cannot throw it.
     */
    private boolean dataEventEnabled() {
        try {
            return cashChanger.getDataEventEnabled();
        } catch (JposException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Data and status events share one queue in arrival order. Listeners run on the event thread,
     * so the queue is thread-safe.
     */
    private BlockingQueue<JposEvent> listen() {
        BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();
        cashChanger.addDataListener(events::add);
        cashChanger.addStatusUpdateListener(events::add);
        return events;
    }

    private static JposEvent next(BlockingQueue<JposEvent> events) throws InterruptedException {
        // Waits up to 5 seconds because events are delivered on another thread.
        JposEvent event = events.poll(5, TimeUnit.SECONDS);
        if (event == null) {
            fail("no event within 5 seconds");
        }
        return event;
    }
}
