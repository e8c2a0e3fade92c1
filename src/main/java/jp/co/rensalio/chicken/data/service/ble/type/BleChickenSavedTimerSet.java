/*
 * Pairs a list of timers with an update counter; the list is stored by reference, so the caller's
 * later edits show through timers.
 */
package jp.co.rensalio.chicken.data.service.ble.type;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class BleChickenSavedTimerSet {
    public ArrayList<BleChickenTimer> timers;
    public int updateCount;

    public BleChickenSavedTimerSet(@NonNull ArrayList<BleChickenTimer> timers, int updateCount) {
        this.timers = timers;
        this.updateCount = updateCount;
    }
}
