// Stand-in for the utility portal: its web server and its MobileWCFService (XML in JSON over HTTPS), on this machine only.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * HTTPS on 127.0.0.1 with its own key (portal.p12; its certificate is the app's assets/certs/prod/bde.cer).
 * Any first path segment is taken as the app folder:
 * POST folder/MobileWCFService.svc/Page with {"inputMessage":"<Data>…"} answers a JSON string holding the reply XML,
 * GET folder/Resources/Images/name.png an image, GET folder/[Folder/]Page.aspx a small page titled Page.
 * The answers come from portal-data.xml next to this class.
 */
public class PortalServer {
	static final char[] PASSWORD = "portal".toCharArray();

	/** GetPermissions rows (FunctionName to Value, in file order) by Permission, read from the data file; tests may change them. */
	public final Map<String, Map<String, String>> permissions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/** EmailBill: the mails it would have sent (To, Customer, DocKey, CatID, DBID, Pages). */
	public final List<Map<String, String>> mails = Collections.synchronizedList(new ArrayList<>());
	/** ExceptionAlert: the reports (the Row attributes as sent: ClassPath, FuncName, StackTrace). */
	public final List<Map<String, String>> exceptions = Collections.synchronizedList(new ArrayList<>());
	/** The token1 header (the session) of each service request, in order. */
	public final List<String> sessions = Collections.synchronizedList(new ArrayList<>());
	/** RegisterPushToken / UpdatePushToken: DeviceId to DeviceInfo and Token. */
	public final Map<String, Map<String, String>> devices = Collections.synchronizedMap(new LinkedHashMap<>());

	private final Map<String, Element> bills = new LinkedHashMap<>();
	private final Map<String, List<Element>> eserts = new LinkedHashMap<>();
	private int nextDeviceId = 1001;
	private HttpsServer http;
	private ExecutorService executor;

	private static final Pattern ROW = Pattern.compile("<Row\\b(.*?)/>\\s*</Set>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");

	PortalServer() throws Exception {
		try (InputStream in = PortalServer.class.getResourceAsStream("portal-data.xml")) {
			Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for (Element set : children(data, "Permissions")) {
				Map<String, String> flags = new LinkedHashMap<>();
				for (Element flag : children(set, "Flag"))
					flags.put(flag.getAttribute("FunctionName"), flag.getAttribute("Value"));
				permissions.put(set.getAttribute("Permission"), flags);
			}
			for (Element bill : children(data, "Bill"))
				bills.put(bill.getAttribute("DocKey"), bill);
			for (Element set : children(data, "Eserts"))
				eserts.put(set.getAttribute("CatalogID"), children(set, "Esert"));
		}
	}

	/** Starts the server on 127.0.0.1 at the port (0: a free one). */
	public static PortalServer start(int port) throws Exception {
		PortalServer server = new PortalServer();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore(), PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server.http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.http.createContext("/", server::handle);
		server.executor = Executors.newCachedThreadPool();
		server.http.setExecutor(server.executor);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** https://localhost:port/appFolder/ (AppUtils.baseUrl). */
	public String baseUrl(String appFolder) {
		return "https://localhost:" + port() + "/" + appFolder + "/";
	}

	/** https://localhost:port/appFolder/MobileWCFService.svc (AppUtils.serviceUrl). */
	public String serviceUrl(String appFolder) {
		return baseUrl(appFolder) + "MobileWCFService.svc";
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Runs the server alone: args[0] is the port (none or 0: a free one). */
	public static void main(String[] args) throws Exception {
		PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Portal stand-in at " + server.baseUrl("adoxsdirect") + " (any app folder)");
	}

	/**
	 * Makes this JVM trust the server's certificate: the trust store system properties name a store holding it
	 * (read by the platform's default trust, e.g. TrustManagerFactory.init(null)), and the default SSL context and
	 * HttpsURLConnection's default socket factory use it.
	 */
	public static void trustCertificate() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, PASSWORD);
		trust.setCertificateEntry("portal", keyStore().getCertificate("portal"));
		File file = File.createTempFile("portal-trust", ".p12");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			trust.store(out, PASSWORD);
		}
		System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		TrustManagerFactory trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trusts.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trusts.getTrustManagers(), null);
		SSLContext.setDefault(ssl);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	}

	static KeyStore keyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = PortalServer.class.getResourceAsStream("portal.p12")) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
			String method = exchange.getRequestMethod();
			String base = baseUrl(path[0]);
			String last = path[path.length - 1];
			if (path.length == 3 && path[1].equalsIgnoreCase("MobileWCFService.svc") && method.equals("POST")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				sessions.add(exchange.getRequestHeaders().getFirst("token1"));
				String xml = service(path[2], inputMessage(body), base);
				// ServiceClient strips the outer quotes and every backslash: the XML holds none but the quotes' escapes
				reply(exchange, 200, "application/json; charset=utf-8", ("\"" + xml.replace("\"", "\\\"") + "\"").getBytes(StandardCharsets.UTF_8));
			} else if (path.length == 4 && path[1].equalsIgnoreCase("Resources") && path[2].equalsIgnoreCase("Images")
					&& last.toLowerCase().endsWith(".png") && method.equals("GET")) {
				reply(exchange, 200, "image/png", image(last.substring(0, last.length() - 4)));
			} else if ((path.length == 2 || path.length == 3) && last.toLowerCase().endsWith(".aspx") && method.equals("GET")) {
				String page = esc(last.substring(0, last.length() - 5));
				String query = exchange.getRequestURI().getRawQuery();
				String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page + "</title></head><body><h1>" + page
						+ "</h1><p>" + esc(exchange.getRequestURI().getPath() + (query != null ? "?" + query : "")) + "</p></body></html>";
				reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 404, "text/plain", ("Not found: " + method + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	/** The reply XML for one service page, from the request's single Row. */
	synchronized String service(String page, String data, String base) throws Exception {
		Map<String, String> row = new LinkedHashMap<>();
		Matcher rowMatch = ROW.matcher(data);
		if (rowMatch.find()) {
			Matcher attribute = ATTRIBUTE.matcher(rowMatch.group(1));
			while (attribute.find())
				row.put(attribute.group(1), attribute.group(2).replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		}
		StringBuilder xml = new StringBuilder("<Data>");
		String token = UUID.randomUUID().toString();
		switch (page.toLowerCase()) {
			case "getpermissions": {
				Map<String, String> flags = permissions.get(String.valueOf(row.get("Permission")));
				if (flags == null)
					return error(page, "No permissions for '" + row.get("Permission") + "'");
				tag(xml, "Set", false, "Name", page, "ErrorCode", "0", "ErrorMsg", "");
				for (Map.Entry<String, String> flag : flags.entrySet())
					tag(xml, "Row", true, "FunctionName", flag.getKey(), "Value", flag.getValue().replace("{base}", base));
				xml.append("</Set>");
				break;
			}
			case "viewbill": {
				Element bill = bills.get(row.get("DocKey"));
				if (bill == null)
					return error(page, "Bill " + row.get("DocKey") + " was not found");
				List<Element> pages = children(bill, "Page");
				String format = String.valueOf(row.get("Format"));
				tag(xml, "Set", false, "Name", "BillView", "ErrorCode", "0", "Result", String.valueOf(pages.size()), "NewToken", token);
				if (format.equalsIgnoreCase("PDF")) {
					tag(xml, "Row", true, "Page", "1", "BillData", hex(pdf(bill)));
				} else if (format.equalsIgnoreCase("PNG")) {
					int one = number(row.get("Page"), 0), zoom = Math.max(10, Math.min(400, number(row.get("Zoom"), 100)));
					for (int i = 1; i <= pages.size(); i++)
						if (one < 1 || one > pages.size() || one == i)
							tag(xml, "Row", true, "Page", String.valueOf(i), "BillData", hex(png(lines(bill, i), zoom)));
				} else {
					return error(page, "Format " + format + " is not served");
				}
				xml.append("</Set>");
				tag(xml, "Set", false, "Name", "EsertsConfig", "ErrorCode", "0", "Result", "0", "NewToken", token);
				tag(xml, "Row", true, "EsertsLocation", bill.getAttribute("EsertsLocation").replace("{base}", base));
				xml.append("</Set>");
				break;
			}
			case "geteserts": {
				tag(xml, "Set", false, "Name", "Eserts", "ErrorCode", "0", "Result", "0", "NewToken", token);
				for (Element esert : eserts.getOrDefault(String.valueOf(row.get("CatalogID")), Collections.emptyList()))
					tag(xml, "Row", true, "ItemNo", esert.getAttribute("ItemNo"), "ImageURL", esert.getAttribute("ImageURL").replace("{base}", base),
							"TargetURL", esert.getAttribute("TargetURL").replace("{base}", base), "Description", esert.getAttribute("Description"));
				xml.append("</Set>");
				break;
			}
			case "emailbill": {
				Element bill = bills.get(row.get("DocKey"));
				if (bill == null)
					return error(page, "Bill " + row.get("DocKey") + " was not found");
				Map<String, String> mail = new LinkedHashMap<>();
				mail.put("To", bill.getAttribute("Email"));
				mail.put("Customer", bill.getAttribute("Customer"));
				mail.put("DocKey", bill.getAttribute("DocKey"));
				mail.put("CatID", bill.getAttribute("CatID"));
				mail.put("DBID", bill.getAttribute("DBID"));
				mail.put("Pages", String.valueOf(children(bill, "Page").size()));
				mails.add(mail);
				tag(xml, "Set", true, "Name", page, "ErrorCode", "0", "Result", "0", "NewToken", token,
						"Comment", "Bill " + mail.get("DocKey") + " was sent to " + mail.get("To"));
				break;
			}
			case "registerpushtoken":
			case "updatepushtoken": {
				String pushToken = row.get("Token"), deviceId = row.get("DeviceId");
				if (pushToken == null || pushToken.isEmpty() || pushToken.equals("null"))
					return error(page, "No push token");
				if (deviceId == null || !devices.containsKey(deviceId)) {
					deviceId = null;
					for (Map.Entry<String, Map<String, String>> device : devices.entrySet())
						if (pushToken.equals(device.getValue().get("Token")))
							deviceId = device.getKey();
					if (deviceId == null)
						deviceId = String.valueOf(nextDeviceId++);
				}
				Map<String, String> device = new LinkedHashMap<>();
				device.put("DeviceInfo", row.get("DeviceInfo"));
				device.put("Token", pushToken);
				devices.put(deviceId, device);
				tag(xml, "Set", true, "Name", page, "ErrorCode", "0", "Result", "0", "DeviceId", deviceId);
				break;
			}
			case "exceptionalert": {
				exceptions.add(row);
				tag(xml, "Set", true, "Name", page, "ErrorCode", "0", "Result", "0", "Comment", "Report " + exceptions.size() + " received");
				break;
			}
			default:
				return error(page, "Unknown service call " + page);
		}
		return xml.append("</Data>").toString();
	}

	static String error(String page, String message) {
		return tag(new StringBuilder("<Data>"), "Set", true, "Name", page, "ErrorCode", "1", "ErrorMsg", message).append("</Data>").toString();
	}

	/**
	 * Appends an element with its attributes in the given order. Values lose what the app's reading cannot carry
	 * (ServiceClient drops backslashes and turns every & into &amp;, so no entity is sent): quote, <, backslash, control characters.
	 */
	static StringBuilder tag(StringBuilder xml, String name, boolean empty, String... attributes) {
		xml.append('<').append(name);
		for (int i = 0; i < attributes.length; i += 2)
			xml.append(' ').append(attributes[i]).append("='").append(String.valueOf(attributes[i + 1]).replaceAll("['<\\\\\\p{Cntrl}]", " ")).append('\'');
		return xml.append(empty ? "/>" : ">");
	}

	/** The value of "inputMessage" in the request's JSON object, unescaped. */
	static String inputMessage(String json) {
		int i = json.indexOf('"', json.indexOf(':', json.indexOf("\"inputMessage\"")) + 1) + 1;
		StringBuilder value = new StringBuilder();
		for (char c; (c = json.charAt(i)) != '"'; i++) {
			if (c == '\\') {
				c = json.charAt(++i);
				switch (c) {
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
					default: break;
				}
			}
			value.append(c);
		}
		return value.toString();
	}

	/** Lines of one bill page: heading, the page's text from the data file, page number. */
	static List<String> lines(Element bill, int page) {
		List<Element> pages = children(bill, "Page");
		List<String> lines = new ArrayList<>();
		lines.add("Statement for " + bill.getAttribute("Customer"));
		lines.add("Account " + bill.getAttribute("Account") + " - bill " + bill.getAttribute("DocKey"));
		for (String line : pages.get(page - 1).getTextContent().split("\n"))
			if (!line.trim().isEmpty())
				lines.add(line.trim());
		lines.add("Page " + page + " of " + pages.size());
		return lines;
	}

	/** One bill page as a PNG: a blue heading band, then the text. */
	static byte[] png(List<String> lines, int zoom) throws IOException {
		BufferedImage image = new BufferedImage(425 * zoom / 100, 550 * zoom / 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.scale(zoom / 100.0, zoom / 100.0);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 425, 550);
		g.setColor(new Color(0x1F4E79));
		g.fillRect(0, 0, 425, 70);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		g.drawString(lines.get(0), 20, 32);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		g.drawString(lines.get(1), 20, 55);
		g.setColor(Color.BLACK);
		for (int i = 2; i < lines.size(); i++)
			g.drawString(lines.get(i), 20, 100 + (i - 2) * 22 + (i == lines.size() - 1 ? 30 : 0));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The whole bill as a PDF, one page per bill page. */
	static byte[] pdf(Element bill) throws IOException {
		try (PDDocument document = new PDDocument()) {
			for (int i = 1; i <= children(bill, "Page").size(); i++) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				document.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(document, page)) {
					text.beginText();
					text.setFont(PDType1Font.HELVETICA, 12);
					text.setLeading(20);
					text.newLineAtOffset(60, 720);
					for (String line : lines(bill, i)) {
						text.showText(line);
						text.newLine();
					}
					text.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	/** spacer.png is a transparent 1x1 PNG; any other name gives a 160x120 tile showing the name. */
	static byte[] image(String name) throws IOException {
		BufferedImage image;
		if (name.equalsIgnoreCase("spacer")) {
			image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		} else {
			image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.6f, 0.7f));
			g.fillRect(0, 0, 160, 120);
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
			g.drawString(name.replaceFirst("^esert_", "").replace('_', ' '), 10, 65);
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static String hex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}
}
