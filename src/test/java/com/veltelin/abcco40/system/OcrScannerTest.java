/*
 * Feeds OCR text to OcrScanner's parseChequeNumber and checks three things: the digit string it
 * returns, the AppUtils number fields it sets, and the state it leaves the activity in. Each parse
 * sets AppUtils.countryCookie, then builds a fresh activity and scanner. The AppUtils number
 * fields carry over between parses unless they are overwritten. Accepted text finishes the
 * activity with RESULT_OK. Refused text returns an empty string and shows the CHECK_SCAN_ERROR
 * dialog.
 */
package com.veltelin.abcco40.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/** OcrScanner's MICR patterns and country rules, on OCR text as Tesseract returns it. */
@RunWith(RobolectricTestRunner.class)
public class OcrScannerTest {
    private Activity scan;

    @Test
    public void eachPatternGivesItsNumbers() {
        // Spaces, the line break and the d inside the account field are dropped, so 123, routing
        // 45678 and account 2345678 join as 123456782345678.
        assertEquals("123456782345678", parse("", "a123a 45678c901c\n2345d678a"));
        assertEquals("45678", AppUtils.routingNumber);
        assertEquals("2345678", AppUtils.accountNumber);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("123456781234567890", parse("", "a123a45678c901c1234567890a"));
        assertEquals("1234567890", AppUtils.accountNumber);
        // With the d after four account digits, the expected result begins at the routing number,
        // without the leading 123.
        assertEquals("4567823456789012", parse("", "a123a45678c901c2345d6789012a"));
        assertEquals("123456782345678", parse("", "a123a45678c901c23d45678a"));
        assertEquals("2345678", AppUtils.accountNumber);
    }

    @Test
    public void countryRulesAndNoMatch() {
        // For CA, the 901 field is kept and stored as the institution number, and it sits between
        // the routing and account digits in the result.
        assertEquals("123456789012345678", parse("CA", "a123a45678c901c2345d678a"));
        assertEquals("901", AppUtils.institutionNumber);
        // With a nine-digit routing field, the trailing 12345 is not part of the result, and
        // lower-case us is accepted like US.
        assertEquals("12345678912345678", parse("us", "a123456789a12345678c12345"));
        assertEquals("123456789", AppUtils.routingNumber);
        assertEquals("12345678", AppUtils.accountNumber);
        assertEquals("12345678912345678", parse("US", "a123456789a12345678c12345"));
        assertEquals("no country yet: the US layout too", "12345678912345678", parse("", "a123456789a12345678c12345"));
        assertEquals("12345678912345678", parse(null, "a123456789a12345678c12345"));
        // Refused inputs are ca in lower case on the nine-digit layout, a two-digit routing field,
        // and empty text.
        for (String[] refused : new String[][]{{"ca", "a123456789a12345678c12345"}, {"", "a12a"}, {"", ""}}) {
            assertEquals("", parse(refused[0], refused[1]));
            assertFalse(scan.isFinishing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(scan.getString(com.veltelin.abcco40.R.string.CHECK_SCAN_ERROR), shadowOf(dialog).getMessage().toString());
            // Dismissed so that the next case checks its own dialog.
            dialog.dismiss();
        }
    }

    /** parseChequeNumber on a scanner whose device reports no camera, so its constructor scans nothing. */
    private String parse(String cookie, String text) {
        AppUtils.countryCookie = cookie;
        // A new activity for each call, so isFinishing and the result code reflect only this
        // parse.
        scan = Robolectric.buildActivity(Activity.class).setup().get();
        OcrScanner scanner = new OcrScanner(scan, new File("none.jpg"));
        return ReflectionHelpers.callInstanceMethod(scanner, "parseChequeNumber", ClassParameter.from(String.class, text));
    }
}
