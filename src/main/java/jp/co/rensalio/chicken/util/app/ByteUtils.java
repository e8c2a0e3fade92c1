/*
 * Converts between byte arrays, hex strings and numbers, and prints byte arrays in readable
 * groups; pretty builds on asHexString and splitByLength. All methods are static and keep no
 * state.
 */
package jp.co.rensalio.chicken.util.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.base.Strings;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class ByteUtils {
    public static String pretty(@NonNull byte[] bytes) {
        // Each group of 8 hex digits is 4 bytes, e.g. {0x01,0xAB,0x00,0x10,0xFF} gives "<01ab0010
        // ff>", and an empty array gives "<>".
        return "<" + TextUtils.join(" ", splitByLength(asHexString(bytes), 8)) + ">";
    }

    public static String asHexString(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();

        for (byte aByte : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff" instead of
            // "ffffffff".
            String temp = Integer.toHexString(aByte & 0xff); // 1バイトの値を16進数に変換
            // Single digits are padded, so 0x0a gives "0a" and every byte yields exactly two
            // lowercase digits.
            if (temp.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }

        return stringBuffer.toString();
    }

    private static List<String> splitByLength(String s, int chunkSize) {
        final java.util.List<String> result = new java.util.ArrayList<>();
        if (!Strings.isNullOrEmpty(s)) {
            // [\s\S] matches any character, and the greedy {1,n} takes n characters per match,
            // leaving a shorter final chunk; null or empty input yields an empty list.
            final java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("[\\s\\S]{1," + chunkSize + "}");
            final java.util.regex.Matcher matcher = pattern.matcher(s);
            while (matcher.find()) {
                result.add(matcher.group());
            }
        }
        return result;
    }

    public static byte[] asByteArray(String hex) {
        // A trailing odd character is ignored, e.g. "abc" yields the single byte 0xab.
        final int size = hex.length() / 2;
        final byte[] ret = new byte[size];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * (i + 1)), 16);
        }
        return ret;
    }

    public static byte[] asByteArrayFromHex(@NonNull String s) {
        final int len = s.length();
        // Expects an even length; each pair of characters, high digit first, forms one byte.
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static long asLong(byte[] bytes) {
        long result = 0;
        for (byte aByte : bytes) {
            // Big-endian: {0x01,0x02} gives 258, an empty array gives 0, and past eight bytes the
            // earliest bytes shift out.
            result <<= 8;
            result += (aByte & 0xFF);
        }
        return result;
    }

    public static byte[] asByte(int data) {
        byte[] bytes = {}; // byte Array型の初期化
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8); // intのサイズのバッファを生成
        byte[] bb = buffer.putInt(data).array(); // バイト配列に変換
        // Only the lowest byte of the int is kept, so 0x1234 yields {0x34}.
        bytes = Arrays.copyOf(bytes, bytes.length + 1);
        bytes[bytes.length - 1] = bb[bb.length - 1]; // 配列の末尾に追加
        return bytes;
    }

    public static boolean contains(@Nullable byte[] bytes, @Nullable List<byte[]> list) {
        // A null array or null list gives false; matching compares contents, not references.
        if (bytes == null || list == null) return false;
        for (byte[] item : list) {
            if (Arrays.equals(item, bytes)) {
                return true;
            }
        }
        return false;
    }
}
