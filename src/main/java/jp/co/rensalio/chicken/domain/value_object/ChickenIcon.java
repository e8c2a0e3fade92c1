/*
 * Encodes a device icon as one byte whose high nibble picks a Group and whose low nibble picks a
 * Color; the nested Group and Color enums decode each half. getGroup and getColor split an icon's
 * raw value by masking, and fromGroupAndColor joins the two halves back into an icon. Each
 * fromRawValue lookup falls back to its NONE constant instead of returning null. toString builds a
 * fixed label from Group.toString plus the color number, while toLocalizedString builds the same
 * shape from Android string resources.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.R;

public enum ChickenIcon {
    // Of which upper 4 bits represent group, and lower 4 bits characterize color in the group.

    NONE(0),

    /**
     * Raw values run from 0x11 to 0x64, with exactly four colors per group, so many bytes in that
     * range, such as 0x15 or 0x10, match no constant.
     */
    BED_ROOM_1(0x11),
    BED_ROOM_2(0x12),
    BED_ROOM_3(0x13),
    BED_ROOM_4(0x14),

    LOUNGE_1(0x21),
    LOUNGE_2(0x22),
    LOUNGE_3(0x23),
    LOUNGE_4(0x24),

    NURSERY_1(0x31),
    NURSERY_2(0x32),
    NURSERY_3(0x33),
    NURSERY_4(0x34),

    CHICKEN_1(0x41), // Mornin'.
    CHICKEN_2(0x42),
    CHICKEN_3(0x43),
    CHICKEN_4(0x44),

    RIGHT_ARROW_1(0x51), // Right.
    RIGHT_ARROW_2(0x52),
    RIGHT_ARROW_3(0x53),
    RIGHT_ARROW_4(0x54),

    LEFT_ARROW_1(0x61), // Left.
    LEFT_ARROW_2(0x62),
    LEFT_ARROW_3(0x63),
    LEFT_ARROW_4(0x64);

    /**
     * Color constants hold the low-nibble value alone, so getColor can match them directly after
     * masking with 0x0f.
     */
    public enum Color {
        // Lower 4 bits of the raw value characterize color among same group.
        // 0x00 is not-configured.

        NONE(0),
        ORANGE(0x01),
        BLUE(0x02),
        PINK(0x03),
        PURPLE(0x04);

        private final int rawValue;

        Color(int rawValue) {
            this.rawValue = rawValue;
        }

        public int getRawValue() {
            return rawValue;
        }

        /**
         * This overloads equals rather than overriding it; a call whose argument is typed as
         * Object uses the enum's identity equals instead.
         */
        public boolean equals(final Color target) {
            return target != null && target.getRawValue() == rawValue;
        }

        @NonNull
        public static Color fromRawValue(final int rawValue) {
            // Unmatched values, such as 0x05 through 0x0f, give NONE.
            Color target = NONE; // Default value.

            for (Color value : Color.values()) {
                if (value.getRawValue() == rawValue) {
                    target = value;
                    break;
                }
            }

            return target;
        }
    }

    /**
     * Group constants hold the high-nibble value already in place, so getGroup compares them with
     * raw & 0xf0 and no shift is needed.
     */
    public enum Group {
        // Upper 4 bits represent Group.
        // 0x00 is not-configured.

        NONE(0),
        BED_ROOM(0x10),
        LOUNGE(0x20),
        NURSERY(0x30),
        CHICKEN(0x40), // Mornin'.
        RIGHT_ARROW(0x50),
        LEFT_ARROW(0x60);

        private final int rawValue;

        Group(int rawValue) {
            this.rawValue = rawValue;
        }

        public int getRawValue() {
            return rawValue;
        }

        @NonNull
        public static Group fromRawValue(int rawValue) {
            Group group = NONE; // Default value.

            for (Group candidate : values()) {
                if (candidate.getRawValue() == rawValue) {
                    group = candidate;
                    break;
                }
            }

            return group;
        }

        public boolean equals(final Group target) {
            return target != null && target.getRawValue() == rawValue;
        }

        /**
         * Returns a fixed Japanese label for each group, not a resource lookup; the final
         * empty-string branch is reached by no constant, because each constant matches an earlier
         * test.
         */
        @Override
        public String toString() {
            final String result;
            if (rawValue == NONE.getRawValue()) {
                result = "なし";
            } else if (rawValue == BED_ROOM.getRawValue()) {
                result = "寝室";
            } else if (rawValue == LOUNGE.getRawValue()) {
                result = "リビング";
            } else if (rawValue == NURSERY.getRawValue()) {
                result = "子供部屋";
            } else if (rawValue == CHICKEN.getRawValue()) {
                result = "mornin'";
            } else if (rawValue == RIGHT_ARROW.getRawValue()) { // Right.
                result = "右側";
            } else if (rawValue == LEFT_ARROW.getRawValue()) { // Left.
                result = "左側";
            } else {
                result = "";
            }

            return result;
        }
    }

    private final int mRawValue;

    ChickenIcon(int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    @NonNull
    public static ChickenIcon fromRawValue(int rawValue) {
        // Linear scan of values(); any byte not listed, including a group with color 0 such as
        // 0x10, decodes to NONE.
        ChickenIcon icon = NONE; // Default value.

        for (ChickenIcon value : ChickenIcon.values()) {
            if (value.getRawValue() == rawValue) {
                icon = value;
                break;
            }
        }

        return icon;
    }

    /**
     * Adds the halves, which equals OR-ing them because they occupy separate nibbles: LOUNGE 0x20
     * plus PINK 0x03 is 0x23, which is LOUNGE_3. A NONE group or NONE color produces a byte with
     * no constant, so the result is NONE; a null argument throws NullPointerException.
     */
    @NonNull
    public static ChickenIcon fromGroupAndColor(final Group group, final Color color) {
        return fromRawValue(group.getRawValue() + color.getRawValue());
    }

    /**
     * For example, BED_ROOM_2 (0x12) & 0xf0 is 0x10, which is BED_ROOM; the icon NONE gives 0,
     * which is Group.NONE.
     */
    @NonNull
    public Group getGroup() {
        return Group.fromRawValue(mRawValue & 0xf0);
    }

    @NonNull
    public Color getColor() {
        return Color.fromRawValue(mRawValue & 0x0f);
    }

    /**
     * アイコンのローカライズされた名称を返す。<br />
     * RawValueから直接生成した場合、制限を越えたときにNONEになる可能性があるので注意。
     *
     * @param context コンテキスト
     * @return アイコンのローカライズされた名称
     */
    public String toLocalizedString(@NonNull Context context) {
        final String index;

        final int resourceId;
        // The suffix is the color's raw number from 1 to 4, or empty for Color.NONE, so LOUNGE_3
        // gets "3".
        index = (getColor() == Color.NONE) ?
                "" : String.valueOf(getColor().getRawValue());

        switch (getGroup()) {
            // NONE falls through to default, which leaves resourceId at 0.
            case NONE:
                // no break.

            default:
                resourceId = 0;
                break;

            case BED_ROOM:
                resourceId = R.string.chicken_bed_room;
                break;

            case LOUNGE:
                resourceId = R.string.chicken_lounge;
                break;

            case NURSERY:
                resourceId = R.string.chicken_nursery;
                break;

            case CHICKEN:
                resourceId = R.string.chicken_device;
                break;

            case RIGHT_ARROW: // Right arrow.
                resourceId = R.string.right;
                break;

            case LEFT_ARROW: // Left arrow.
                resourceId = R.string.left;
                break;
        }

        // With resourceId 0 the context is never touched and "" is returned; BED_ROOM_2 yields the
        // chicken_bed_room string followed by "2".
        return (resourceId == 0) ?
                "" :
                context.getString(resourceId) + index;
    }

    /**
     * Same composition using the fixed Group labels, so CHICKEN_1 prints "mornin'1" and NONE
     * prints "なし".
     */
    @Override
    public String toString() {
        final String index;
        index = (getColor() == Color.NONE) ? "" : String.valueOf(getColor().getRawValue());
        return getGroup().toString() + index;
    }

    public boolean equals(final ChickenIcon target) {
        return target != null && target.getRawValue() == mRawValue;
    }
}
