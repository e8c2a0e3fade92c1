/*
 * Maps a Chicken device's battery level, connection state, update flag and icon choice to the
 * resources the list screens show. Every member is static and keeps no state, so the methods can
 * be called in any order. Battery level goes through one set of thresholds in getBatteryType, and
 * the low-battery check, the battery drawable, the alert flag and the status text all build on it.
 * Icons are chosen by a grid index from 0 to 23 and then turned into a drawable.
 */
package jp.co.rensalio.chicken.presentation.manager;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;

public class ChickenManager {
    /**
     * Six icon groups of four colours each, so 24 icons. This matches the indices 0 to 23 that
     * getIconFromIndex accepts.
     */
    public static final int MORNIN_ICON_COUNT = 6 * 4;

    public enum BatteryType {
        LOW, MIDDLE, HIGH
    }

    /**
     * Uses the same thresholds as getBatteryType, so a level below 22 counts as low.
     */
    public static boolean isBatteryLow(@NonNull final Chicken chicken) {
        return getBatteryType(chicken.getBatteryLevel()) == BatteryType.LOW;
    }

    /**
     * Thresholds are exclusive upper bounds: 21 gives LOW, 22 and 49 give MIDDLE, 50 and above
     * give HIGH. Negative levels also fall into LOW.
     */
    public static BatteryType getBatteryType(final int level) {
        if (level < 22) return BatteryType.LOW;
        if (level < 50) return BatteryType.MIDDLE;
        return BatteryType.HIGH;
    }

    @DrawableRes
    public static int getBatteryResourceFromLevel(final int level) {
        // The default label shares HIGH's return, so the method compiles without a return after
        // the switch.
        switch (getBatteryType(level)) {
            default:
            case HIGH: return R.drawable.common_battery_3;
            case MIDDLE: return R.drawable.common_battery_2;
            case LOW: return R.drawable.common_battery_1;
        }
    }

    /**
     * A connection error always raises an alert. Low battery and a pending update raise one only
     * while connected. For example, a disconnected device at level 10 with an update gives false.
     */
    public static boolean hasAlert(@NonNull final Chicken chicken) {
        final BatteryType batteryType = getBatteryType(chicken.getBatteryLevel());
        final boolean isConnected = chicken.getState() == ConnectionState.CONNECTED;
        return chicken.getState() == ConnectionState.CONNECTION_ERROR ||
                (batteryType == BatteryType.LOW && isConnected) ||
                (chicken.hasUpdate() && isConnected);
    }

    @NonNull
    public static String getStateText(@NonNull final Chicken chicken, @NonNull final Context context) {
        // An empty address means the device was never connected, and that wins over every state.
        // The address must not be null, or isEmpty throws NullPointerException.
        if (chicken.getPAddress().isEmpty()) return context.getString(R.string.chicken_list_not_connected_yet);

        final ConnectionState state = chicken.getState();
        final boolean isConnected = state == ConnectionState.CONNECTED;

        // Order sets priority: when connected, a firmware update is reported before low battery,
        // and either one hides the plain connected text.
        if (chicken.hasUpdate() && isConnected) {
            return context.getString(R.string.chicken_list_has_firmware_update);
        } else if (isBatteryLow(chicken) && isConnected) {
            return context.getString(R.string.chicken_list_less_battery);
        } else if (state == ConnectionState.DISCONNECTED) {
            return context.getString(R.string.chicken_list_disconnected);
        } else if (state == ConnectionState.CONNECTING) {
            return context.getString(R.string.chicken_list_connecting);
        } else if (state == ConnectionState.CONNECTED) {
            return context.getString(R.string.chicken_list_connected);
        } else if (state == ConnectionState.CONNECTION_ERROR) {
            return context.getString(R.string.chicken_list_invalid_pairing);
        }
        // Reached only when the state matches none of the four branches, for example a null state.
        return "";
    }

    @DrawableRes
    public static int getIconResource(@NonNull final ChickenIcon icon) {
        // Each group of four cases is one room or arrow picture in yellow, blue, red and purple
        // order. Any constant not listed, such as NONE, gets the yellow chicken picture.
        switch (icon) {
            case BED_ROOM_1: return R.drawable.ic_device_bed_yellow;
            case BED_ROOM_2: return R.drawable.ic_device_bed_blue;
            case BED_ROOM_3: return R.drawable.ic_device_bed_red;
            case BED_ROOM_4: return R.drawable.ic_device_bed_purple;
            
            case LOUNGE_1: return R.drawable.ic_device_living_yellow;
            case LOUNGE_2: return R.drawable.ic_device_living_blue;
            case LOUNGE_3: return R.drawable.ic_device_living_red;
            case LOUNGE_4: return R.drawable.ic_device_living_purple;
            
            case NURSERY_1: return R.drawable.ic_device_kids_yellow;
            case NURSERY_2: return R.drawable.ic_device_kids_blue;
            case NURSERY_3: return R.drawable.ic_device_kids_red;
            case NURSERY_4: return R.drawable.ic_device_kids_purple;
            
            case CHICKEN_1: return R.drawable.ic_device_mornin_yellow;
            case CHICKEN_2: return R.drawable.ic_device_mornin_blue;
            case CHICKEN_3: return R.drawable.ic_device_mornin_red;
            case CHICKEN_4: return R.drawable.ic_device_mornin_purple;
            
            case LEFT_ARROW_1: return R.drawable.ic_device_left_yellow;
            case LEFT_ARROW_2: return R.drawable.ic_device_left_blue;
            case LEFT_ARROW_3: return R.drawable.ic_device_left_red;
            case LEFT_ARROW_4: return R.drawable.ic_device_left_purple;
            
            case RIGHT_ARROW_1: return R.drawable.ic_device_right_yellow;
            case RIGHT_ARROW_2: return R.drawable.ic_device_right_blue;
            case RIGHT_ARROW_3: return R.drawable.ic_device_right_red;
            case RIGHT_ARROW_4: return R.drawable.ic_device_right_purple;

            default: return R.drawable.ic_device_mornin_yellow;
        }
    }

    @Nullable
    public static ChickenIcon getIconFromIndex(final int index) {
        // Index divided by 4 picks the group (bed room, lounge, nursery, chicken, left arrow,
        // right arrow), and index modulo 4 plus 1 picks the colour. For example, 13 gives group 3
        // and colour 2, which is CHICKEN_2.
        switch (index) {
            case 0:  return ChickenIcon.BED_ROOM_1;
            case 1:  return ChickenIcon.BED_ROOM_2;
            case 2:  return ChickenIcon.BED_ROOM_3;
            case 3:  return ChickenIcon.BED_ROOM_4;

            case 4:  return ChickenIcon.LOUNGE_1;
            case 5:  return ChickenIcon.LOUNGE_2;
            case 6:  return ChickenIcon.LOUNGE_3;
            case 7:  return ChickenIcon.LOUNGE_4;

            case 8:  return ChickenIcon.NURSERY_1;
            case 9:  return ChickenIcon.NURSERY_2;
            case 10:  return ChickenIcon.NURSERY_3;
            case 11:  return ChickenIcon.NURSERY_4;

            case 12:  return ChickenIcon.CHICKEN_1;
            case 13:  return ChickenIcon.CHICKEN_2;
            case 14:  return ChickenIcon.CHICKEN_3;
            case 15:  return ChickenIcon.CHICKEN_4;

            case 16:  return ChickenIcon.LEFT_ARROW_1;
            case 17:  return ChickenIcon.LEFT_ARROW_2;
            case 18:  return ChickenIcon.LEFT_ARROW_3;
            case 19:  return ChickenIcon.LEFT_ARROW_4;

            case 20:  return ChickenIcon.RIGHT_ARROW_1;
            case 21:  return ChickenIcon.RIGHT_ARROW_2;
            case 22:  return ChickenIcon.RIGHT_ARROW_3;
            case 23:  return ChickenIcon.RIGHT_ARROW_4;

            // Anything outside 0 to 23 yields null, so callers must check the result.
            default: return null;
        }
    }
}
