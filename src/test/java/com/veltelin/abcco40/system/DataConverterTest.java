/*
 * A plain JUnit test of DataConverter.toBytes, run without Robolectric.
 */
package com.veltelin.abcco40.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;

/** DataConverter.toBytes: hex text of either case to bytes; anything else is an IOException. */
public class DataConverterTest {

    @Test
    public void hexToBytes() throws IOException {
        // Each hex pair becomes one signed byte: "ff" is -1, "7F" is 127, and "aB" is 0xAB, which
        // is -85.
        assertArrayEquals(new byte[]{0, -1, 127, -85}, DataConverter.toBytes("00ff7FaB"));
        assertArrayEquals(new byte[0], DataConverter.toBytes(""));
        // Rejected inputs are null, an odd length, a non-hex digit and a sign; fail(bad) runs only
        // if no IOException was thrown.
        for (String bad : new String[]{null, "abc", "0g", "-1"}) {
            try {
                DataConverter.toBytes(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
