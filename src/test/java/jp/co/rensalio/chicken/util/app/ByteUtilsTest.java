/*
 * Checks hex conversion both ways. Bytes print as lowercase pairs, with leading zeros kept and
 * 0xab read as unsigned, and uppercase hex also decodes.
 */
package jp.co.rensalio.chicken.util.app;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ByteUtilsTest {
    @Test
    public void hexRoundTripKeepsLeadingZerosAndHighBytes() {
        byte[] bytes = {0x00, 0x0f, (byte) 0xab, 0x7f};
        assertEquals("000fab7f", ByteUtils.asHexString(bytes));
        assertArrayEquals(bytes, ByteUtils.asByteArray("000fab7f"));
        assertArrayEquals(bytes, ByteUtils.asByteArrayFromHex("000FAB7F"));
    }
}
