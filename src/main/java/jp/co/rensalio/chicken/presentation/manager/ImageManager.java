/*
 * Turns a ChickenIcon into its drawable resource for display. A single static switch does the work
 * and holds no state. It gives the same pictures as ChickenManager.getIconResource.
 */
package jp.co.rensalio.chicken.presentation.manager;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;

public class ImageManager {
    @DrawableRes
    public static int getChickenIconImage(@NonNull final ChickenIcon chickenIcon) {
        // The default label and NONE fall through to CHICKEN_1, so an unset or unlisted icon shows
        // the yellow chicken picture. A null argument makes the enum switch throw
        // NullPointerException.
        switch (chickenIcon) {
            default:
            case NONE:
            case CHICKEN_1: return R.drawable.ic_device_mornin_yellow;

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

            case CHICKEN_2: return R.drawable.ic_device_mornin_blue;
            case CHICKEN_3: return R.drawable.ic_device_mornin_red;
            case CHICKEN_4: return R.drawable.ic_device_mornin_purple;

            case RIGHT_ARROW_1: return R.drawable.ic_device_right_yellow;
            case RIGHT_ARROW_2: return R.drawable.ic_device_right_blue;
            case RIGHT_ARROW_3: return R.drawable.ic_device_right_red;
            case RIGHT_ARROW_4: return R.drawable.ic_device_right_purple;

            case LEFT_ARROW_1: return R.drawable.ic_device_left_yellow;
            case LEFT_ARROW_2: return R.drawable.ic_device_left_blue;
            case LEFT_ARROW_3: return R.drawable.ic_device_left_red;
            case LEFT_ARROW_4: return R.drawable.ic_device_left_purple;
        }
    }
}
