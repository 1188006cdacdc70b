/*
 * Parses a service's XML reply with SAX and turns it into shared static results and, for some
 * calls, local database writes. Each Set's ErrorCode is checked first, and then its attributes are
 * read according to the ServiceCall given at construction. Each Row's attributes become a map that
 * is added to the current Set's row list, and the VBS_VIEWBILL and VBS_ESERTS calls write that
 * list into BillingDatabase when the Set closes. Any other element arms capture of its first text
 * chunk, and Row elements whose first attribute is FunctionName also update static feature flags.
 */
package com.veltelin.abcco40.system;

import android.content.Context;

import com.veltelin.abcco40.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for one service response. Results reach the caller through AppUtils.resultCode and
 * AppUtils.resultMessage rather than a return value. Parsing stops by throwing DataEndException at
 * the end of Data, or ErrorAbortException on failure.
 */
public class SyncResponseHandler extends DefaultHandler {

	/**
	 * Used to open BillingDatabase and to load the error strings put into AppUtils.resultMessage.
	 */
	private Context context;

	/**
	 * Each use opens a new BillingDatabase and closes it again within the same callback when no
	 * exception occurs, so no connection is held between SAX events.
	 */
	private BillingDatabase syncDb;

	/**
	 * Selects which attributes startElement reads from a Set and which Sets endElement writes to
	 * the database.
	 */
	private AppUtils.ServiceCall syncType;

	// ===========================================================
	// Fields
	// ===========================================================

	Boolean awaitingText = false;

	/**
	 * Attribute map of the latest Row, reset to null at each Set start and appended to rows when
	 * the Row closes.
	 */
	Map<String, String> currentRow = null;

	/**
	 * Set to an empty string when text capture is armed, then replaced by the first characters()
	 * chunk only.
	 */
	String textValue = null;

	/**
	 * Name attribute of the current Set, which chooses the table written in endElement and the
	 * extra keys added to each Row.
	 */
	private String setName;

	/**
	 * A new list is created at each Set start and set to null once that Set has been written or
	 * discarded.
	 */
	List<Map<String, String>> rows = null;

	/**
	 * Captured from a Catalogs Set start, or ID alone from a validate call, and copied into each
	 * Row of that Set.
	 */
	String catalogId = null, catalogName = null, payable = null, catDisplayName = null;

	/**
	 * Passed to syncTable; it starts at 1 and is replaced by a Set's Mode attribute for the calls
	 * that read it.
	 */
	int mode = 1;

	// ===========================================================
	// Constructors
	// ===========================================================

	public SyncResponseHandler(Context context, AppUtils.ServiceCall syncType) {
		this.context = context;
		// No database is opened until a callback needs one.
		this.syncDb = null;
		this.syncType = syncType;
		// Reset so that a response without any Set leaves resultCode at -1 and no title from an
		// earlier call.
		AppUtils.resultCode = -1;
		AppUtils.resultMessage = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Clearing the flag keeps only the first chunk after an armed start tag, so later chunks
		// and whitespace between tags are ignored.
		if (this.awaitingText) {
			this.textValue = new String(ch, start, length);
			this.awaitingText = false;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws ErrorAbortException, DataEndException {
		// The service calls are told apart by their ServiceCall
		switch (this.syncType) {
			// BillView rows are written only when Result was positive, and EsertsConfig rows only
			// when it was 0. For example, a BillView Set with Result 1 and two Rows replaces the
			// bill view table with those two rows, while Result 0 discards them.
			case VBS_VIEWBILL:
				// The closing Data tag ends the parse before any row handling, so nothing after it
				// is read.
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				if (localName.equalsIgnoreCase("Set")) {
					if (setName.equalsIgnoreCase("BillView")) {
						if ((AppUtils.resultCode > 0) && (!this.rows.isEmpty())) {
							this.syncDb = new BillingDatabase(this.context);
							// The old table is cleared first, so after a successful write it holds
							// only this reply's rows.
							this.syncDb.dropBillView();
							// The database is closed before the abort, and the message is set so
							// the caller sees a sync error rather than the server's text.
							if (!this.syncDb.syncTable(this.setName, this.rows, this.mode)) {
								this.syncDb.close();
								AppUtils.resultMessage = context.getString(R.string.ERRORSYNC);
								throw new ErrorAbortException();
							} else {
								this.syncDb.close();
								this.rows = null;
							}
						} else {
							this.rows = null;
						}
					} else if (setName.equalsIgnoreCase("EsertsConfig")
							&& (AppUtils.resultCode == 0) && (!this.rows.isEmpty())) {
						this.syncDb = new BillingDatabase(this.context);
						this.syncDb.dropEsertsConfig();
						if (!this.syncDb.syncTable(this.setName, this.rows, this.mode)) {
							this.syncDb.close();
							AppUtils.resultMessage = context.getString(R.string.ERRORSYNC);
							throw new ErrorAbortException();
						} else {
							this.syncDb.close();
							this.rows = null;
						}
					} else {
						this.rows = null;
					}
				}
				break;
			// Any nonzero Result aborts when the Set closes. The table is dropped even when the
			// Set has no Rows, so an empty Set leaves the local table empty.
			case VBS_ESERTS:
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				if (localName.equalsIgnoreCase("Set")) {
					if (AppUtils.resultCode != 0)
						throw new ErrorAbortException();
					this.syncDb = new BillingDatabase(this.context);
					this.syncDb.dropEserts();
					// Only a non-empty list is synced, and both branches close the database and
					// clear rows.
					if (!this.rows.isEmpty())
						if (!this.syncDb.syncTable(this.setName, this.rows, this.mode)) {
							this.syncDb.close();
							AppUtils.resultMessage = context.getString(R.string.ERRORSYNC);
							throw new ErrorAbortException();
						} else {
							this.syncDb.close();
							this.rows = null;
						}
					else {
						this.syncDb.close();
						this.rows = null;
					}
				}
				break;
			// For these calls the whole result already came from the Set attributes, so only the
			// end of Data matters here.
			case VBS_EMAILBILL:
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				break;
			case EXCEPTION:
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				break;
			case GET_PDF_STREAM:
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				break;
			case REGISTER_PUSH_TOKEN:
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				break;
			case UPDATE_PUSH_PROFILE:
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				break;
			case GET_PUSH_MESSAGE:
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				break;
			case UPDATE_PUSH_TOKEN:
				if (localName.equalsIgnoreCase("Data"))
					throw new DataEndException();
				break;
			// Calls without a case here keep parsing past Data until the document itself ends.
			default:
				break;
		}

		// Runs for every call type, so each closed Row is collected into the current Set's list.
		if (localName.equalsIgnoreCase("Row")) {
			this.rows.add(this.currentRow);
		}
		// Disarms text capture at every end tag, so the whitespace after an empty element such as
		// an empty Name element is not taken as its value.
		this.awaitingText = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws ErrorAbortException {

		// Data is only a wrapper and needs no state.
		if (localName.equalsIgnoreCase("Data"))
			// Do nothing
		{
		} else if (localName.equalsIgnoreCase("Set")) {
			// Each Set starts with a fresh row list and name, so rows never mix between Sets.
			this.currentRow = null;
			this.setName = attributes.getValue("Name");
			this.rows = new ArrayList<Map<String, String>>();

			// Every Set must carry a numeric ErrorCode. Codes 1 to 5 abort with resultCode set to
			// the code, except that 5 maps to 0. Any other code falls through to the per-call
			// reading below.
			if (Integer.parseInt(attributes.getValue("ErrorCode").toString()) == 1) {
				AppUtils.resultCode = 1;
				AppUtils.resultMessage = attributes.getValue("ErrorMsg");
				throw new ErrorAbortException();
			} else if (Integer.parseInt(attributes.getValue("ErrorCode").toString()) == 2) {
				AppUtils.resultCode = 2;
				AppUtils.resultMessage = attributes.getValue("Comment");
				throw new ErrorAbortException();
			} else if (Integer.parseInt(attributes.getValue("ErrorCode")
					.toString()) == 3) {
				// Clean the tables in this case
				this.syncDb = new BillingDatabase(this.context);
				// Code 3 wipes every local table before aborting and reports a local timeout
				// string instead of a server message.
				this.syncDb.dropAllTables();
				this.syncDb.close();
				AppUtils.resultCode = 3;
				AppUtils.resultMessage = context.getString(R.string.ERRORTIMEOUT);
				throw new ErrorAbortException();
			} else if (Integer.parseInt(attributes.getValue("ErrorCode").toString()) == 4) {
				AppUtils.resultCode = 4;
				AppUtils.resultMessage = attributes.getValue("ErrorMsg");
				throw new ErrorAbortException();
			} else if (Integer.parseInt(attributes.getValue("ErrorCode").toString()) == 5) {
				// Code 5 reports success through resultCode 0 but still aborts, so no later Set or
				// Row is read.
				AppUtils.resultCode = 0;
				AppUtils.resultMessage = attributes.getValue("ErrorMsg");
				throw new ErrorAbortException();
			}

			// Read the result of the service call
			switch (this.syncType) {
				// The ID kept here is added as CatalogID to each Row of a ValidateCatalog Set. A
				// missing or non-numeric Result makes Integer.parseInt throw
				// NumberFormatException, which is not one of this handler's SAX exceptions.
				case VALIDATE_CATALOG:
					this.catalogId = attributes.getValue("ID");
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					break;
				case VALIDATE_PAYMENT_ACCOUNT:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Type");
					break;
				case VALIDATE_PIN_CODE:
					// Mode is read before Result, so a bad Mode value stops the parse before
					// resultCode is set.
					this.mode = Integer.parseInt(attributes.getValue("Mode"));
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				case VBS_VIEWBILL:
					// The token is stored at every Set start for this call, before Result is read
					// and whether or not the Set later passes.
					this.syncDb = new BillingDatabase(this.context);
					this.syncDb.updateToken(attributes.getValue("NewToken"));
					this.syncDb.close();
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					// BillData travels in resultMessage rather than a comment text.
					AppUtils.resultMessage = attributes.getValue("BillData");
					break;
				case VBS_ESERTS:
					this.syncDb = new BillingDatabase(this.context);
					this.syncDb.updateToken(attributes.getValue("NewToken"));
					this.syncDb.close();
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					break;
				case VBSSYNC:
					// Only the UserInformation Set sets the result. Catalogs Sets only capture
					// catalog attributes for their Rows, and other Sets leave the earlier result
					// as it stands.
					if (this.setName.equalsIgnoreCase("UserInformation")) {
						AppUtils.resultCode = Integer.parseInt(attributes
								.getValue("Result"));
						AppUtils.resultMessage = attributes
								.getValue("Comment");
						// The Timeout attribute is parsed only on success, so a failed login keeps
						// the previous timeoutSeconds.
						if (AppUtils.resultCode == 0)
							AppUtils.timeoutSeconds = Integer.parseInt(attributes
									.getValue("Timeout")); // We capture the Session Timeout
					}
					else if (setName.equalsIgnoreCase("Catalogs")) {
						this.catalogId = attributes.getValue("ID");
						this.catalogName = attributes.getValue("Catalog");
						this.payable = attributes.getValue("IsPayable");
						this.catDisplayName = attributes.getValue("CatDisplayNM");
					}
					break;
				// Handled the same way as VBSSYNC: UserInformation gives the result and timeout,
				// and Catalogs gives the per-row catalog fields.
				case VBS_SSOSYNC:
					if (this.setName.equalsIgnoreCase("UserInformation")) {
						AppUtils.resultCode = Integer.parseInt(attributes.getValue("Result"));
						AppUtils.resultMessage = attributes.getValue("Comment");
						if (AppUtils.resultCode == 0)
							AppUtils.timeoutSeconds = Integer.parseInt(attributes
									.getValue("Timeout")); // We capture the Session Timeout
					} else if (setName.equalsIgnoreCase("Catalogs")) {
						this.catalogId = attributes.getValue("ID");
						this.catalogName = attributes.getValue("Catalog");
						this.payable = attributes.getValue("IsPayable");
						this.catDisplayName = attributes.getValue("CatDisplayNM");
					}
					break;
				case VBS_EMAILBILL:
					this.syncDb = new BillingDatabase(this.context);
					this.syncDb.updateToken(attributes.getValue("NewToken"));
					this.syncDb.close();
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				// The token is updated for every Set of a payment call, but only the
				// PaymentResponse Set sets the result.
				case VBS_PAYADD:
					this.syncDb = new BillingDatabase(this.context);
					this.syncDb.updateToken(attributes.getValue("NewToken"));
					this.syncDb.close();
					if (this.setName.equalsIgnoreCase("PaymentResponse")) {
						AppUtils.resultCode = Integer.parseInt(attributes.getValue("Result"));
						AppUtils.resultMessage = attributes.getValue("Comment");
					}
					break;
				case VBS_PAYEDIT:
					this.syncDb = new BillingDatabase(this.context);
					this.syncDb.updateToken(attributes.getValue("NewToken"));
					this.syncDb.close();
					if (this.setName.equalsIgnoreCase("PaymentResponse")) {
						AppUtils.resultCode = Integer.parseInt(attributes.getValue("Result"));
						AppUtils.resultMessage = attributes.getValue("Comment");
					}
					break;
				case VBS_PAYCANCEL:
					this.syncDb = new BillingDatabase(this.context);
					this.syncDb.updateToken(attributes.getValue("NewToken"));
					this.syncDb.close();
					if (this.setName.equalsIgnoreCase("PaymentResponse")) {
						AppUtils.resultCode = Integer.parseInt(attributes.getValue("Result"));
						AppUtils.resultMessage = attributes.getValue("Comment");
					}
					break;
				// This call never sets resultCode itself, so without an ErrorCode of 1 to 5 it
				// stays at the -1 set in the constructor.
				case ONETIMESYC:
					if (this.setName.equalsIgnoreCase("Catalogs")) {
						this.catalogId = attributes.getValue("ID");
						this.catalogName = attributes.getValue("Catalog");
						this.payable = attributes.getValue("IsPayable");
						this.catDisplayName = attributes.getValue("CatDisplayNM");
					}
					break;
				case RECURRING_PAYMENTS:
					AppUtils.resultCode = Integer.parseInt(attributes.getValue("Result"));
					this.mode = Integer.parseInt(attributes.getValue("Mode"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				case PAYMENT_ACCOUNTS:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					this.mode = Integer.parseInt(attributes.getValue("Mode"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				// Sets other than subscriberkeylist put mode back to 1, so a later Set does not
				// keep a Mode read from an earlier one.
				case ENROLL_ACCOUNTS:
					if (this.setName.equalsIgnoreCase("subscriberkeylist")) {
						AppUtils.resultCode = Integer.parseInt(attributes.getValue("Result"));
						this.mode = Integer.parseInt(attributes.getValue("Mode"));
						AppUtils.resultMessage = attributes.getValue("Comment");
					} else {
						this.mode = 1;
					}
					break;
				case ONETIMEPAY:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				case CONTACTSYC:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				case SEND_EMAIL:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				case UPDATE_MESSAGE:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				case GET_PDF_STREAM:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes
							.getValue("PdfStream");
					break;
				case EXCEPTION:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				// Mode is read only when Result is 0, so a failed reply leaves mode unchanged.
				case NOTIFICATIONS:
					AppUtils.resultCode = Integer.parseInt(attributes.getValue("Result"));
					if (AppUtils.resultCode == 0) {
						this.mode = Integer.parseInt(attributes.getValue("Mode"));
					}
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				// For the push token calls, resultMessage carries the DeviceId attribute instead
				// of a comment.
				case REGISTER_PUSH_TOKEN:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes
							.getValue("DeviceId");
					break;
				case UPDATE_PUSH_TOKEN:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes
							.getValue("DeviceId");
					break;
				case UPDATE_PUSH_PROFILE:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes
							.getValue("ErrorMsg");
					break;
				case GET_PUSH_MESSAGE:
					// resultMessage carries the unread count as text, taken unparsed from
					// NoUnRead.
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes
							.getValue("NoUnRead");
					break;
				case SEND_PIN_CODE:
					AppUtils.resultCode = Integer.parseInt(attributes
							.getValue("Result"));
					AppUtils.resultMessage = attributes.getValue("Comment");
					break;
				// Result is not read; resultCode is forced to 0 and the ErrorMsg text is passed
				// on.
				case APP_PERMISSION:
					AppUtils.resultCode = 0;
					AppUtils.resultMessage = attributes
							.getValue("ErrorMsg");
					break;
				// A ServiceCall with no case here aborts at its first passing Set with the generic
				// sync error, and resultCode keeps its earlier value, -1 if nothing set it.
				default:
					AppUtils.resultMessage = context.getString(R.string.ERRORSYNC);
					throw new ErrorAbortException();
			}
			// Returning here keeps a Set start from arming text capture.
			return;
		} else if (localName.equalsIgnoreCase("Row")) {
			// A Row whose first attribute is FunctionName sets feature flags and URLs. Each name
			// is tested on its own, so one Row changes at most the one setting it names.
			if (attributes.getLocalName(0).equalsIgnoreCase("FunctionName")) {
				if (attributes.getValue("FunctionName").equalsIgnoreCase("PushNotify"))
					AppUtils.pushEnabled = AppUtils.isFlagSet(attributes.getValue("Value"));
				if (attributes.getValue("FunctionName").equalsIgnoreCase("PayEnabled"))
					AppUtils.payEnabled = AppUtils.isFlagSet(attributes.getValue("Value"));
				if (attributes.getValue("FunctionName").equalsIgnoreCase("RecEnabled"))
					AppUtils.recurringEnabled = AppUtils.isFlagSet(attributes.getValue("Value"));
				if (attributes.getValue("FunctionName").equalsIgnoreCase("OneTimeEnabled"))
					AppUtils.oneTimeEnabled = AppUtils.isFlagSet(attributes.getValue("Value"));
				if (attributes.getValue("FunctionName").equalsIgnoreCase("ContactUsEnabled"))
					AppUtils.contactUsEnabled = AppUtils.isFlagSet(attributes.getValue("Value"));
				if (attributes.getValue("FunctionName").equalsIgnoreCase("OTPUrl"))
					AppUtils.otpUrl = attributes.getValue("Value");
				if (attributes.getValue("FunctionName").equalsIgnoreCase("SSOLoginURL"))
					AppUtils.ssoLoginUrl = attributes.getValue("Value");
			}
			// Every Row attribute is copied under its local name, including FunctionName Rows,
			// which are also collected as ordinary rows.
			this.currentRow = new HashMap<String, String>();
			for (int i = 0; i < attributes.getLength(); i++)
				this.currentRow.put(attributes.getLocalName(i), attributes.getValue(i));
			// Catalogs Rows get the attributes captured at their Set start, so each stored row
			// carries its parent catalog's ID, name, payable flag and display name.
			if (this.setName.equalsIgnoreCase("Catalogs")) {
				this.currentRow.put("CatalogID", catalogId);
				this.currentRow.put("CatalogName", catalogName);
				this.currentRow.put("IsPayable", payable);
				this.currentRow.put("CatDisplayNM", catDisplayName);
			} else if(this.setName.equalsIgnoreCase("ValidateCatalog")){
				this.currentRow.put("CatalogID", catalogId);
			}
			return;
		} else {
			// Any other element arms capture and resets textValue to an empty string, so an
			// element without text never shows an earlier element's value.
			this.awaitingText = true;
			this.textValue = "";
		}
	}

	/**
	 * Carries no message of its own; the failure details are left in AppUtils.resultCode and
	 * AppUtils.resultMessage before it is thrown.
	 */
	public class ErrorAbortException extends SAXException {
	}

	/**
	 * Thrown only when Data closes, after all Sets have been handled.
	 */
	public class DataEndException extends SAXException {
	}
}
