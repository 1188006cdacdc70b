/*
 * Runs SyncResponseHandler over service reply XML through a SAX reader and checks what it leaves
 * behind: the AppUtils result, timeout and flag fields, and the rows BillingDatabase stores. Each
 * parse ends in one of three ways: the document's end, DataEndException or ErrorAbortException.
 * AppUtils fields and the app database outlive a parse. For that reason, the tests reset or reseed
 * them before each case that depends on them.
 */
package com.veltelin.abcco40.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veltelin.abcco40.R;
import com.veltelin.abcco40.system.AppUtils.ServiceCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/** The service reply rules: error codes, per-call results, flags and the end of Data, read as ServiceClient reads them. */
@RunWith(RobolectricTestRunner.class)
public class SyncResponseHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorCodesOneToFiveAbortWithTheirMessage() throws Exception {
        // %d is filled with the ErrorCode under test. The Set carries ErrorMsg, Comment and a
        // Result of 7, so each case shows which of them the handler takes.
        String set = "<Data><Set Name='S' ErrorCode='%d' ErrorMsg='msg' Comment='comment' Result='7'/></Data>";
        // Each case is {ErrorCode, expected resultCode, expected resultMessage}. Codes 1, 2 and 4
        // keep their number, 5 gives resultCode 0, 3 gives the timeout text, and 0 takes Result 7.
        // Codes 1, 4 and 5 report ErrorMsg, while 2 and 0 report the Comment.
        Object[][] cases = {{1, 1, "msg"}, {2, 2, "comment"}, {4, 4, "msg"}, {5, 0, "msg"},
                {3, 3, context.getString(R.string.ERRORTIMEOUT)}, {0, 7, "comment"}};
        for (Object[] c : cases) {
            // Reseeded each time because code 3 leaves no UserInformation table.
            userInformation("old");
            String outcome = parse(ServiceCall.SEND_EMAIL, String.format(set, c[0]));
            // Only ErrorCode 0 lets the parse reach the end; every other code aborts.
            assertEquals("code " + c[0], c[0].equals(0) ? "end" : "abort", outcome);
            assertEquals("code " + c[0], c[1], AppUtils.resultCode);
            assertEquals("code " + c[0], c[2], AppUtils.resultMessage);
            BillingDatabase db = new BillingDatabase(context);
            assertEquals("code " + c[0], !c[0].equals(3), db.tableExists("UserInformation"));
            db.close();
        }
    }

    @Test
    public void eachCallReadsItsOwnResult() throws Exception {
        // Stale values that an empty Data must clear to -1 and null.
        AppUtils.resultCode = 5;
        AppUtils.resultMessage = "stale";
        assertEquals("end", parse(ServiceCall.SEND_EMAIL, "<Data/>"));
        assertEquals(-1, AppUtils.resultCode);
        assertNull(AppUtils.resultMessage);

        // For push-token registration, the message is the DeviceId from the reply.
        parse(ServiceCall.REGISTER_PUSH_TOKEN, "<Data><Set Name='RegisterPushToken' ErrorCode='0' Result='0' DeviceId='1001'/></Data>");
        assertEquals(0, AppUtils.resultCode);
        assertEquals("1001", AppUtils.resultMessage);
        // GetPermissions reports resultCode 0 whatever its Result (here 9) and takes ErrorMsg as
        // the message.
        parse(ServiceCall.APP_PERMISSION, "<Data><Set Name='GetPermissions' ErrorCode='0' Result='9' ErrorMsg='note'/></Data>");
        assertEquals(0, AppUtils.resultCode);
        assertEquals("note", AppUtils.resultMessage);

        String sync = "<Data><Set Name='UserInformation' ErrorCode='0' Result='%d' Comment='c' Timeout='%d'/></Data>";
        parse(ServiceCall.VBSSYNC, String.format(sync, 0, 300));
        assertEquals(300, AppUtils.timeoutSeconds);
        // A nonzero Result of 2 is kept as resultCode, but its Timeout of 60 is not stored, so 300
        // remains.
        parse(ServiceCall.VBSSYNC, String.format(sync, 2, 60));
        assertEquals(2, AppUtils.resultCode);
        assertEquals(300, AppUtils.timeoutSeconds);

        // A Set whose Name is not the one this call reads leaves resultCode at -1.
        parse(ServiceCall.VBS_PAYADD, "<Data><Set Name='Other' ErrorCode='0' Result='4' NewToken=''/></Data>");
        assertEquals(-1, AppUtils.resultCode);

        userInformation("old");
        // EmailBill's NewToken replaces the stored Token, old, with new, and its Comment becomes
        // the message.
        parse(ServiceCall.VBS_EMAILBILL, "<Data><Set Name='EmailBill' ErrorCode='0' Result='0' NewToken='new' Comment='sent'/></Data>");
        assertEquals("sent", AppUtils.resultMessage);
        assertEquals("new", sql("SELECT Token FROM UserInformation"));

        // A PaymentHistory reply aborts with the sync error text even though its ErrorCode is 0.
        assertEquals("abort", parse(ServiceCall.VIEW_PAYMENT_HISTORY, "<Data><Set Name='PaymentHistory' ErrorCode='0' Result='0'/></Data>"));
        assertEquals(context.getString(R.string.ERRORSYNC), AppUtils.resultMessage);
    }

    @Test
    public void flagRowsSetTheAppFlags() throws Exception {
        // Each flag starts opposite to the value the rows should give, so every assertion shows a
        // change.
        AppUtils.pushEnabled = false;
        AppUtils.payEnabled = true;
        AppUtils.recurringEnabled = true;
        AppUtils.oneTimeEnabled = false;
        AppUtils.contactUsEnabled = false;
        // Value 1 turns a flag on, and any other value, including yes, turns it off. FunctionName
        // matches in any case. The second ContactUsEnabled row, with Value 0 and its attributes
        // reversed, leaves the flag on. The URL rows fill otpUrl and ssoLoginUrl.
        parse(ServiceCall.APP_PERMISSION, "<Data><Set Name='GetPermissions' ErrorCode='0' ErrorMsg=''>"
                + "<Row FunctionName='PushNotify' Value='1'/><Row FunctionName='PayEnabled' Value='0'/>"
                + "<Row FunctionName='RecEnabled' Value='yes'/><Row FunctionName='onetimeenabled' Value='1'/>"
                + "<Row FunctionName='ContactUsEnabled' Value='1'/><Row Value='0' FunctionName='ContactUsEnabled'/>"
                + "<Row FunctionName='OTPUrl' Value='https://h/otp'/><Row FunctionName='SSOLoginURL' Value='https://h/sso'/>"
                + "</Set></Data>");
        assertTrue(AppUtils.pushEnabled);
        assertFalse(AppUtils.payEnabled);
        assertFalse(AppUtils.recurringEnabled);
        assertTrue(AppUtils.oneTimeEnabled);
        assertTrue(AppUtils.contactUsEnabled);
        assertEquals("https://h/otp", AppUtils.otpUrl);
        assertEquals("https://h/sso", AppUtils.ssoLoginUrl);
    }

    @Test
    public void dataEndStopsTheParseAfterStoringTheSets() throws Exception {
        // The <After/> element after </Data> makes the text ill-formed, so a DataEnd outcome also
        // proves the handler stopped the parse before the reader reached it.
        String bill = "<Data><Set Name='BillView' ErrorCode='0' Result='%d' NewToken=''><Row Page='1' BillData='%s'/></Set>"
                + "<Set Name='EsertsConfig' ErrorCode='0' Result='0' NewToken=''><Row EsertsLocation='%s'/></Set></Data><After/>";
        // The first reply, with Result 1, stores page 1 as the hex 0A0B, read back as bytes {10,
        // 11}. The second, with Result 0, does not replace that page, but its EsertsLocation loc2
        // does replace loc1.
        assertEquals("DataEnd", parse(ServiceCall.VBS_VIEWBILL, String.format(bill, 1, "0A0B", "loc1")));
        assertEquals("DataEnd", parse(ServiceCall.VBS_VIEWBILL, String.format(bill, 0, "0C0D", "loc2")));
        BillingDatabase db = new BillingDatabase(context);
        assertArrayEquals(new byte[]{10, 11}, db.getBillData(1));
        assertEquals("loc2", db.getEsertsLocation());
        db.close();

        String eserts = "<Data><Set Name='Eserts' ErrorCode='0' Result='%d' NewToken=''><Row ItemNo='1' Description='d'/></Set></Data>";
        // Eserts aborts on Result 1 and stops at the end of Data on Result 0.
        assertEquals("abort", parse(ServiceCall.VBS_ESERTS, String.format(eserts, 1)));
        assertEquals("DataEnd", parse(ServiceCall.VBS_ESERTS, String.format(eserts, 0)));
        assertEquals("DataEnd", parse(ServiceCall.VBS_EMAILBILL, "<Data><Set Name='EmailBill' ErrorCode='0' Result='0' NewToken=''/></Data><After/>"));
        // SEND_EMAIL does not stop at the end of Data, so the parse runs to the document's end.
        assertEquals("end", parse(ServiceCall.SEND_EMAIL, "<Data><Set Name='SendEmail' ErrorCode='0' Result='0'/></Data>"));
        db = new BillingDatabase(context);
        // The Eserts row from the Result 0 parse is stored.
        assertEquals("d", db.getEserts().get(0).get("Description"));
        db.close();
    }

    /** Parses as ServiceClient does: "end", "DataEnd" or "abort". */
    private String parse(ServiceCall call, String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX pass local names to the handler.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new SyncResponseHandler(context, call));
        try {
            reader.parse(new InputSource(new StringReader(xml)));
            return "end";
        } catch (SyncResponseHandler.DataEndException e) {
            return "DataEnd";
        } catch (SyncResponseHandler.ErrorAbortException e) {
            return "abort";
        }
    }

    private String sql(String sql) {
        // Opens the app's database file by name, apart from BillingDatabase, to run raw SQL.
        try (SQLiteDatabase db = context.openOrCreateDatabase(AppUtils.databaseName, 0, null)) {
            // A SELECT gives the first column of its first row as a string; any other statement
            // gives null.
            if (sql.startsWith("SELECT")) return db.compileStatement(sql).simpleQueryForString();
            db.execSQL(sql);
            return null;
        }
    }

    private void userInformation(String token) {
        // Dropped first so that rows from earlier parses or cases do not carry over.
        sql("DROP TABLE IF EXISTS UserInformation");
        BillingDatabase db = new BillingDatabase(context);
        Map<String, String> row = new HashMap<>();
        row.put("Token", token);
        db.syncTable("UserInformation", Collections.singletonList(row), 1);
        db.close();
    }
}
