/*
 * Sends named requests to the app's web service and feeds each reply into a SAX handler. Each
 * public method builds a small XML message with one Data, one Set named after the page and one Row
 * of attributes. It then passes that message to postRequest along with the page name and the
 * ServiceCall that tells the handler which reply it is reading. postRequest wraps the XML as the
 * inputMessage field of a JSON object, POSTs it over HTTPS with the session cookie and tokens,
 * then unescapes the quoted JSON reply and parses it. Network I/O runs on the calling thread, and
 * failures show up as a false return plus the static fields on AppUtils.
 */
package com.veltelin.abcco40.system;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONStringer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ServiceClient {
	
	/**
	 * Used to build the production socket factory and the response handler; on an SSL handshake
	 * failure it is cast to Activity, so it must be one on that path.
	 */
	Context context;
	
	public ServiceClient(Context context) 
	{
		this.context = context;
	}

	/**
	 * Returns true when the reply parses to the end or the handler stops it with DataEndException,
	 * and false when the handler aborts with ErrorAbortException or any other exception occurs.
	 */
	private boolean postRequest(String commandMessage, AppUtils.ServiceCall call, final String page)
	{
		AppUtils.applyDevSsl();
		
		try 
		{
			InputStream stream  = null;
			char[] buffer = new char[1024];
			StringBuilder out = new StringBuilder();
			int size;
			
			// Reads the WebView cookies for the Secure path to find the session id. The value of
			// the cookie whose name equals AppUtils.appFolder, ignoring case, goes into the token1
			// header, which stays empty when there is no such cookie. For example "A=1; Sess=x=y"
			// with an appFolder of "sess" gives the id "x=y".
			String cookieStr = CookieManager.getInstance().getCookie(AppUtils.baseUrl + "Secure");
			HashMap<String, String> cookies = new HashMap<String, String>();
			String sessionId = "";
			if(null != cookieStr)
			{
				for(String str: cookieStr.split(";"))
				{
					// Pairs after the first follow "; ", and a value may hold '=' or be missing.
					String[] c = str.trim().split("=", 2);
					String value = c.length > 1 ? c[1] : "";
					cookies.put(c[0], value);
					
					if(c[0].equalsIgnoreCase(AppUtils.appFolder))
					{
						sessionId = value;
					}
				}
			}
			
			HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(AppUtils.serviceUrl + "/" + page).openConnection();
			// In production mode the connection uses a socket factory built from the context
			// instead of the default one.
			if(AppUtils.prodMode)
				urlConnection.setSSLSocketFactory(AppUtils.SslHelper.createSslSocketFactory(context));
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Content-type", "application/json");
			urlConnection.setRequestProperty("token1", sessionId);
			urlConnection.setRequestProperty("token2", "REPLACE_WITH_TOKEN2");
			// Sends the first two characters of the default locale, such as "en" from "en_US".
			urlConnection.setRequestProperty("token3", Locale.getDefault().toString().substring(0, 2));
			if(null != cookieStr && cookies.size() > 0){
				// Forwards the full cookie string, read again from the CookieManager, rather than
				// the parsed map.
				urlConnection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(AppUtils.baseUrl + "Secure"));
			}
			
			BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
			if(AppUtils.prodMode)urlConnection.connect();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// The body becomes {"inputMessage": "<Data>...</Data>"}, and JSONStringer escapes the
			// quotes inside the XML text.
			JSONStringer s = new JSONStringer().object();
			s.key("inputMessage").value(commandMessage);
			s.endObject();
			writer.write(s.toString());
			writer.flush();
			writer.close();
			os.close();

			stream = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			while( (size = reader.read(buffer)) != -1 )
			{
				out.append(buffer, 0, size);
			}
			
			reader.close();
			stream.close();
			urlConnection.disconnect();
			
			// The response is a quoted JSON string: drop the quotes, unescape it while keeping
			// escaped newlines, and escape ampersands for the XML parser
			InputSource isource = new InputSource(new StringReader(out.substring(1, out.length() - 1)
					.replace("\\\\n", "|n").replace("\\", "").replace("|n", "\\n").replace("&", "&amp;")));
			
			// For example a reply that reads "<R a=\"1\"/>", quotes included, loses its outer
			// quotes and backslashes and parses as <R a="1"/>.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader1 = parser.getXMLReader();
			try
			{
				// Turning off external entities stops the parser from loading outside content
				// named in the reply; a parser that rejects either setting still goes on to parse.
				reader1.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(SAXException ignored)
			{
				// the parser does not support switching these features
			}

			// The handler gets the ServiceCall so it knows what the reply holds. It may throw
			// DataEndException to stop early as a success or ErrorAbortException to report
			// failure, and both are caught below.
			reader1.setContentHandler(new SyncResponseHandler(this.context, call));
			reader1.parse(isource);
			
			return true;
		} 
		catch(SyncResponseHandler.DataEndException d)
		{
			return true;
		}
		catch(SyncResponseHandler.ErrorAbortException e)
		{
			return false;
		}
		catch(UnknownHostException e)
		{
			AppUtils.lastError = e.toString();
			// Only an unknown host sets resultCode; other failures leave it unchanged.
			AppUtils.resultCode = -3;
			return false;
		}
		catch(SSLHandshakeException e1)
		{
			// The error is shown on the UI thread through ServiceSslErrorRunnable, which is given
			// this client.
			AppUtils.lastError = e1.toString();
			e1.printStackTrace();
			((Activity)context).runOnUiThread(new ServiceSslErrorRunnable(this));
			return false;
		}
		catch(Exception e)
		{
			AppUtils.lastError = e.toString();
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Escapes a value for a single-quoted XML attribute.
	 */
	private static String escape(String value)
	{
		// The & is replaced first so that the entities added by later replacements are not escaped
		// again; a'b&c becomes a&apos;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	public boolean requestPermissions(String permission)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<Data>");
		sb.append("    <Set Name='GetPermissions'>");
		// The permission is placed in the attribute as given, without escape, so it must not hold
		// a single quote.
		sb.append(String.format("      <Row Permission='%s' />", permission));
		sb.append("    </Set>");
		sb.append("</Data>");
		
		return postRequest(
			sb.toString(), 
			AppUtils.ServiceCall.APP_PERMISSION,
			"GetPermissions");
	}
	
	public boolean emailBill(Map<String, String> keys)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<Data>");
		sb.append("    <Set Name='EmailBill'>");
		sb.append("        <Row");
		
		// Each map entry becomes one Row attribute, in the map's iteration order, with the key as
		// given and the value escaped. A null value throws NullPointerException here, before any
		// request is sent.
		for(String key: keys.keySet())
		{
			sb.append(String.format(" %s='%s'", key, escape(keys.get(key).toString())));
		}
		
		sb.append(" />");
		sb.append("    </Set>");
		sb.append("</Data>");
		
		return postRequest(
			sb.toString(), 
			AppUtils.ServiceCall.SEND_EMAIL,
			"EmailBill");
	}
	public boolean viewBill(Map<String, String> keys, String format)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("    <Data>");
		sb.append("        <Set Name='ViewBill'>");
		// The format is inserted without escape ahead of the key attributes, and the zoom is fixed
		// at 100.
		sb.append(String.format(
			"<Row Format='%s' Zoom='100'", format));
		
		for(String key: keys.keySet())
		{
			sb.append(String.format(" %s='%s'", key, escape(keys.get(key).toString())));
		}
		
		sb.append(" />");
		sb.append("        </Set>");
		sb.append("    </Data>");
		
		return postRequest(
			sb.toString(),
			AppUtils.ServiceCall.VBS_VIEWBILL,
			"ViewBill");
	}
	public boolean exceptionAlert(Map<String, String> keys){
		StringBuilder sb = new StringBuilder();
		sb.append("<Data>");
		sb.append("    <Set Name='ExceptionAlert'>");
		sb.append("            <Row");
		
		// An empty map still sends a Row, just with no attributes.
		for(String key: keys.keySet()){
			sb.append(String.format(" %s='%s'", key, escape(keys.get(key).toString())));
		}
		
		sb.append(" />");
		sb.append("    </Set>");
		sb.append("</Data>");
		
		return postRequest(
			sb.toString(), 
			AppUtils.ServiceCall.EXCEPTION,
			"ExceptionAlert");
	}
	
	public boolean getEserts(Map<String, String> keys) 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("    <Data>");
		sb.append("        <Set Name='GetEserts'>");
		sb.append("        <Row");
		
		for(String key: keys.keySet())
		{
			sb.append(String.format(" %s='%s'", key, escape(keys.get(key).toString())));
		}
		
		sb.append(" />");
		sb.append("        </Set>");
		sb.append("    </Data>");
		
		return postRequest(
			sb.toString(), 
			AppUtils.ServiceCall.VBS_ESERTS,
			"GetEserts");
	}

	public boolean registerPushToken(Map<String, String> keys) 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<Data>");
		sb.append("\t<Set Name='RegisterPushToken' >");
		sb.append("    <Row ");
		
		for(String key: keys.keySet())
		{
			// String.valueOf turns a null value into the text "null" instead of throwing, unlike
			// emailBill, viewBill, exceptionAlert and getEserts.
			sb.append(String.format("%s = '%s' ", key, escape(String.valueOf(keys.get(key)))));
		}
		
		sb.append(" \t\t/>");
		sb.append("\t</Set>");
		sb.append("</Data>");
		
		return postRequest(
			sb.toString(), 
			AppUtils.ServiceCall.REGISTER_PUSH_TOKEN,
			"RegisterPushToken");
	}
	
	public boolean updatePushToken(Map<String, String> keys) 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<Data>");
		sb.append("\t<Set Name='UpdatePushToken' >");
		sb.append("    <Row ");
		
		for(String key: keys.keySet())
		{
			sb.append(String.format("%s = '%s' ", key, escape(String.valueOf(keys.get(key)))));
		}
		
		sb.append(" \t\t/>");
		sb.append("\t</Set>");
		sb.append("</Data>");
		
		return postRequest(
			sb.toString(), 
			AppUtils.ServiceCall.UPDATE_PUSH_TOKEN,
			"UpdatePushToken");
	}
}
