package com.veltelin.abcco40.system;

import java.io.IOException;

/**
 * Turns the hex text kept in BillView's BillData column back into its bytes.
 */
final class DataConverter
{
    private static final String HEX_DIGITS = "0123456789abcdef";

    /**
     * Two hex digits (either case) make a byte. Null, odd-length text or any other character
     * throws IOException.
     */
    static byte[] toBytes(final String hex) throws IOException
    {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IOException("Not hex text");
        }
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            final int high = HEX_DIGITS.indexOf(Character.toLowerCase(hex.charAt(2 * i)));
            final int low = HEX_DIGITS.indexOf(Character.toLowerCase(hex.charAt(2 * i + 1)));
            if (high < 0 || low < 0) {
                throw new IOException("Not hex text at " + (2 * i));
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
