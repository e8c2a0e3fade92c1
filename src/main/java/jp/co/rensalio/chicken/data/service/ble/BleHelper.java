/*
 * Decodes saved-timer bodies and converts raw battery readings for BleChickenPeripheral.
 * toChickenTimerDataList splits each received chunk into 6-byte timer records, and toChickenTimers
 * turns those records into timer objects; both throw ProgramException on any unexpected length.
 * The two battery helpers share one voltage formula, and the level is computed from that voltage.
 */
package jp.co.rensalio.chicken.data.service.ble;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.rensalio.chicken.data.service.ble.type.BleChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;

class BleHelper {

    private static final int BYTES_PER_CHICKEN_TIMER = 6;

    /**
     * byte[] で与えられた timer の chunks の list から，各各 ChickenTimer の byte data の list を取得する
     * @param chunksData  各 chunk は 1 byte のヘッダと 1〜3 個の 6 byte の timer data で構成されていると想定される
     * */
    @NonNull
    static ArrayList<byte[]> toChickenTimerDataList(@NonNull ArrayList<byte[]> chunksData, int headerLen) throws InternalException {
        // Each chunk must be 7, 13 or 19 bytes: one header byte plus 1 to 3 timers. The header
        // byte is dropped, so a 13-byte chunk yields two records, from bytes 1-6 and 7-12.
        ArrayList<byte[]> chunk = new ArrayList<>();

        for (byte[] data : chunksData) {
            if (data.length == 0) {
                throw new ProgramException("Invalid received chunk timer data with empty length");
            }

            switch (data.length) {
                case 1 + BYTES_PER_CHICKEN_TIMER * 1:
                    chunk.add(Arrays.copyOfRange(data, 1, 1 + BYTES_PER_CHICKEN_TIMER * 1));
                    break;
                case 1 + BYTES_PER_CHICKEN_TIMER * 2:
                    chunk.add(Arrays.copyOfRange(data, 1, 1 + BYTES_PER_CHICKEN_TIMER * 1));
                    chunk.add(Arrays.copyOfRange(data, 1 + BYTES_PER_CHICKEN_TIMER * 1, 1 + BYTES_PER_CHICKEN_TIMER * 2));
                    break;
                case 1 + BYTES_PER_CHICKEN_TIMER * 3:
                    chunk.add(Arrays.copyOfRange(data, 1, 1 + BYTES_PER_CHICKEN_TIMER * 1));
                    chunk.add(Arrays.copyOfRange(data, 1 + BYTES_PER_CHICKEN_TIMER * 1, 1 + BYTES_PER_CHICKEN_TIMER * 2));
                    chunk.add(Arrays.copyOfRange(data, 1 + BYTES_PER_CHICKEN_TIMER * 2, 1 + BYTES_PER_CHICKEN_TIMER * 3));
                    break;
                // Any other size, 8 for example, fails the whole list, not just that chunk.
                default:
                    throw new ProgramException(String.format("Invalid received chunk timer data with invalid length: %d", data.length));
            }
        }

        return chunk;
    }

    /**
     * 与えられた ChunkTimer の byte data の list を各々 ChickenTimer のインスタンスに変換する
     * @param chickenTimerData 1つの ChickenTimer に関する情報が "6 byte" で構成されていること
     */
    @NonNull
    static ArrayList<BleChickenTimer> toChickenTimers(@NonNull ArrayList<byte[]> chickenTimerData) throws InternalException {
        // Every length is checked before any timer is built, so an error never leaves a partial
        // list.
        for (byte[] data : chickenTimerData) {
            if (data.length != BYTES_PER_CHICKEN_TIMER) {
                throw new ProgramException("Invalid received chunk timer length");
            }
        }

        ArrayList<BleChickenTimer> timers = new ArrayList<>();

        for (byte[] data: chickenTimerData) {
            byte[] timerId = new byte[]{data[5]};
            // Byte 0 is split into its low and high nibble (0xA3 gives 3 and 10). Bytes 1-4 are
            // passed without & 0xff masking, and byte 5 becomes a one-byte timerId.
            BleChickenTimer timer = new BleChickenTimer(data[0] & 0x0F, (data[0] & 0xFF) >> 4, data[1], data[2], data[3], data[4], timerId);
            timers.add(timer);
        }

        return timers;
    }

    static float toBatteryVolt(int batteryRaw) {
        return 3.3f * batteryRaw / 1023.0f * 3.0f / 1.6911764f + 0.15f;
    }

    static int toBatteryLevel(int batteryRaw) {
        float volt = toBatteryVolt(batteryRaw);

        // The level is clamped at 0 from below: raw 0 gives 0.15 V, which would otherwise give
        // ceil(-262.5) = -262. Math.ceil rounds any fraction up.
        return Math.max((int) (Math.ceil((volt - 3.3f) / 1.2f * 100)), 0);
    }

}
