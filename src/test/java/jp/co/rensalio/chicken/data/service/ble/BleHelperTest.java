/*
 * Checks how BleHelper splits the first byte of a saved-timer record into its two nibbles.
 */
package jp.co.rensalio.chicken.data.service.ble;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.rensalio.chicken.data.service.ble.type.BleChickenTimer;

import static org.junit.Assert.assertEquals;

public class BleHelperTest {
    @Test
    public void aSavedTimersHighNibbleIsReadUnsigned() {
        // 0x92 is negative as a Java byte: read unsigned, its high nibble is 9 and its low nibble
        // 2, where a signed shift would give -7.
        byte[] record = {(byte) 0x92, 0x01, 6, 30, 0, 7};

        BleChickenTimer timer = BleHelper.toChickenTimers(new ArrayList<>(Collections.singletonList(record))).get(0);

        assertEquals(2, timer.actionTypeRaw);
        assertEquals(9, timer.timeRefRaw);
    }
}
