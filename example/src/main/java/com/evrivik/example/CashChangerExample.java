/*
 * Opens and claims the cash changer, counts notes fed in during a deposit, prints the deposit and
 * cash counts, pays the first argument out as change, then checks health and gives the device
 * back.
 */
package com.evrivik.example;

import com.evrivik.device.bcr.BCRDevice;

import jpos.CashChanger;
import jpos.JposConst;
import jpos.CashChangerConst;

/**
 * What a POS application does through jpos.CashChanger: takes the notes given after the amount
 * as a deposit, then pays the amount (the first argument) as change.
 */
public class CashChangerExample {

    public static void main(String[] args) throws Exception {
        CashChanger cashChanger = new CashChanger();
        cashChanger.open("BCRCashChanger");
        // Waits up to 1000 ms for exclusive access.
        cashChanger.claim(1000);
        cashChanger.setDeviceEnabled(true);
        cashChanger.setDataEventEnabled(true);

        cashChanger.beginDeposit();
        // Starts at index 1 because args[0] is the change amount; for arguments "150 100 50", 100
        // and 50 are inserted.
        for (int i = 1; i < args.length; i++) {
            BCRDevice.onPort("COM1").insert(Integer.parseInt(args[i]));
        }
        // Ends the deposit without paying change back for it.
        cashChanger.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
        System.out.println("deposit counts: " + cashChanger.getDepositCounts());
        System.out.println("deposit amount: " + cashChanger.getDepositAmount());

        // One-element arrays act as out-parameters that readCashCounts fills.
        String[] cashCounts = new String[1];
        boolean[] discrepancy = new boolean[1];
        cashChanger.readCashCounts(cashCounts, discrepancy);
        System.out.println("cash counts: " + cashCounts[0]);

        cashChanger.dispenseChange(Integer.parseInt(args[0]));
        cashChanger.readCashCounts(cashCounts, discrepancy);
        System.out.println("cash counts after change: " + cashCounts[0]);

        cashChanger.checkHealth(JposConst.JPOS_CH_INTERNAL);
        System.out.println("health: " + cashChanger.getCheckHealthText());

        // Undoes claim and open in reverse order.
        cashChanger.release();
        cashChanger.close();
    }
}
