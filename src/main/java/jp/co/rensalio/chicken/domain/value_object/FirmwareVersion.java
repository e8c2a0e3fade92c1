/*
 * Holds a firmware version packed as one int, with the major number in the high nibble and the
 * minor number in the low nibble.
 */
package jp.co.rensalio.chicken.domain.value_object;

public class FirmwareVersion {
    private final int mVersionRaw;

    public FirmwareVersion(final int versionRaw) {
        mVersionRaw = versionRaw;
    }

    public FirmwareVersion(final int majorVersion, final int minorVersion) {
        // Each part is masked to 4 bits: (1, 2) packs to 0x12, which is 18 and prints "1.2", while
        // a major of 17 keeps only 1.
        mVersionRaw = ((majorVersion & 0x0f) << 4) + (minorVersion & 0x0f);
    }

    public int getVersionRaw() {
        return mVersionRaw;
    }

    public int getMajor() {
        // This value is not masked, so a raw value above 0xff passed to the int constructor gives
        // a major number above 15.
        return mVersionRaw >> 4;
    }

    public int getMinor() {
        return mVersionRaw & 0x0f;
    }

    public static FirmwareVersion getNone() {
        return new FirmwareVersion(0x00, 0x00);
    }

    @Override
    public String toString() {
        return getMajor() + "." + getMinor();
    }
}
