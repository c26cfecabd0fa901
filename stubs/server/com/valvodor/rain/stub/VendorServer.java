package com.valvodor.rain.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the vendor's own backend (upload.vendor.example and upload.imagehost.example),
 * which is the product's private server and can't be had. It is a small working replacement for
 * tests and for trying the app by hand, built on the JDK's HttpServer only. It listens on
 * 127.0.0.1; the app keeps its URLs and the JVM's http.proxyHost/http.proxyPort point at this
 * server, so requests are dispatched on the Host header and the path. It answers only from the
 * data folder it is started with and from what was uploaded to it:
 * <ul>
 * <li>upload.vendor.example/account/authorize?photographer=A&amp;locationid=L: the account file
 * dataDir/accounts/A.properties (keys below) whose "locationid" (comma-separated) holds L gives
 * the XML Rain reads; any other account or location gives &lt;error&gt;true&lt;/error&gt; and a
 * &lt;msg&gt;.</li>
 * <li>upload.vendor.example/upload (POST multipart, parts datafile = XML, imgfile = JPEG): both
 * parts are stored in dataDir/uploads/ and the answer is &lt;status&gt;OK&lt;/status&gt;. A missing
 * part gives 200 with status ERROR and a &lt;message&gt;; a datafile that does not parse gives 400
 * with status ERROR and a &lt;message&gt;.</li>
 * <li>any other GET on upload.vendor.example: the file dataDir/files/&lt;path&gt;, 404 when absent.</li>
 * <li>upload.imagehost.example/preview/images?photographer=A&amp;code=C: 200 when an uploaded XML
 * in dataDir/uploads/ has &lt;account&gt;A and C among its comma-separated &lt;code&gt;, 404 otherwise.</li>
 * </ul>
 * Account file keys: locationid, event (required); header, frame, pframe, appdata, smbenabled,
 * smbexpires (text elements) and altframe, altpframe, background1, teplate1, customsettings,
 * customxmlsettings (children of &lt;appfiles&gt;, each with a url attribute, the element left out when
 * the account has none); each value is put in
 * the answer as it stands, so file URLs are written out in full.
 */
public class VendorServer {
	static final String VENDOR_HOST = "upload.vendor.example";
	static final String IMAGE_HOST = "upload.imagehost.example";
	static final String[] TEXT_KEYS = {"event", "header", "frame", "pframe", "appdata", "smbenabled", "smbexpires"};
	static final String[] APPFILE_KEYS = {"altframe", "altpframe", "background1", "teplate1", "customsettings", "customxmlsettings"};

	private final HttpServer server;
	private final File dataDir;

	private VendorServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on a free port of 127.0.0.1, serving dataDir. */
	public static VendorServer start(File dataDir) throws IOException {
		return new VendorServer(dataDir, 0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Usage: VendorServer DATA_DIR [PORT] */
	public static void main(String[] args) throws IOException {
		VendorServer s = new VendorServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("VendorServer on 127.0.0.1:" + s.port() + " serving " + s.dataDir.getAbsolutePath()
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = String.valueOf(ex.getRequestURI().getHost());
			}
			host = host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (host.equals(IMAGE_HOST) && path.equals("/preview/images")) {
				boolean found = hasCode(query.get("photographer"), query.get("code"));
				send(ex, found ? 200 : 404, "<response><status>" + (found ? "OK" : "NOT FOUND") + "</status><code>"
						+ esc(query.get("code")) + "</code></response>");
			} else if (!host.equals(VENDOR_HOST)) {
				send(ex, 404, "<response><status>ERROR</status><message>unknown host " + esc(host) + "</message></response>");
			} else if (path.equals("/account/authorize")) {
				send(ex, 200, authorize(query.get("photographer"), query.get("locationid")));
			} else if (path.equals("/upload") && ex.getRequestMethod().equals("POST")) {
				upload(ex);
			} else {
				File f = inside(new File(dataDir, "files"), path);
				if (f == null || !f.isFile()) {
					send(ex, 404, "<response><status>ERROR</status><message>no file " + esc(path) + "</message></response>");
				} else {
					String type = URLConnection.guessContentTypeFromName(f.getName());
					ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
					send(ex, 200, Files.readAllBytes(f.toPath()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "<response><status>ERROR</status><message>" + esc(e.toString()) + "</message></response>");
		} finally {
			ex.close();
		}
	}

	/** The account's answer, or error true with a msg for an unknown account or location. */
	private String authorize(String account, String locationId) throws IOException {
		File f = account == null ? null : inside(new File(dataDir, "accounts"), account + ".properties");
		Properties p = new Properties();
		if (f != null && f.isFile()) {
			try (java.io.Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
				p.load(in);
			}
		}
		boolean known = false;
		for (String loc : p.getProperty("locationid", "").split(",")) {
			known |= !loc.trim().isEmpty() && loc.trim().equals(locationId);
		}
		if (!known) {
			return "<account><error>true</error><msg>Unknown account " + esc(account) + " or location "
					+ esc(locationId) + "</msg></account>";
		}
		StringBuilder sb = new StringBuilder("<account><error>false</error><msg>OK</msg>");
		for (String k : TEXT_KEYS) {
			if (p.getProperty(k) != null) {
				sb.append('<').append(k).append('>').append(esc(p.getProperty(k))).append("</").append(k).append('>');
			}
		}
		StringBuilder files = new StringBuilder();
		for (String k : APPFILE_KEYS) {
			if (p.getProperty(k) != null) {
				files.append('<').append(k).append(" url=\"").append(esc(p.getProperty(k))).append("\"/>");
			}
		}
		// an account without app files gets no <appfiles> element
		return sb.append(files.length() > 0 ? "<appfiles>" + files + "</appfiles>" : "").append("</account>").toString();
	}

	/** Stores the datafile and imgfile parts of UploadService's multipart POST. */
	private void upload(HttpExchange ex) throws IOException {
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		byte[] body = readAll(ex.getRequestBody());
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Map<String, String> names = new HashMap<String, String>();
		if (m.find()) {
			byte[] delim = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				int next = indexOf(body, delim, start);
				if (next < 0) {
					break;
				}
				String seg = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
				int sep = seg.indexOf("\n\n");
				int crlf = seg.indexOf("\r\n\r\n");
				int hEnd = crlf >= 0 && (sep < 0 || crlf < sep) ? crlf + 4 : (sep >= 0 ? sep + 2 : -1);
				Matcher nm = Pattern.compile("name=['\"]?([^'\";]+)").matcher(seg);
				if (hEnd >= 0 && nm.find()) {
					int end = next - start;
					end -= seg.endsWith("\r\n") ? 2 : (seg.endsWith("\n") ? 1 : 0);
					byte[] data = new byte[Math.max(0, end - hEnd)];
					System.arraycopy(body, start + hEnd, data, 0, data.length);
					parts.put(nm.group(1), data);
					Matcher fm = Pattern.compile("filename=['\"]?([^'\";\r\n]+)").matcher(seg.substring(0, hEnd));
					names.put(nm.group(1), fm.find() ? new File(fm.group(1)).getName() : null);
				}
				pos = next;
			}
		}
		for (String part : new String[] {"datafile", "imgfile"}) {
			if (!parts.containsKey(part)) {
				send(ex, 200, "<response><status>ERROR</status><message>missing part " + part + "</message></response>");
				return;
			}
		}
		try {
			parse(parts.get("datafile"));
		} catch (Exception e) {
			send(ex, 400, "<response><status>ERROR</status><message>datafile does not parse: " + esc(e.getMessage())
					+ "</message></response>");
			return;
		}
		File dir = new File(dataDir, "uploads");
		dir.mkdirs();
		String stamp = Long.toString(System.currentTimeMillis());
		Files.write(new File(dir, names.get("datafile") != null ? names.get("datafile") : stamp + ".xml").toPath(), parts.get("datafile"));
		Files.write(new File(dir, names.get("imgfile") != null ? names.get("imgfile") : stamp + ".jpg").toPath(), parts.get("imgfile"));
		send(ex, 200, "<response><status>OK</status></response>");
	}

	/** True when an uploaded XML names the account and holds the code among its comma-separated codes. */
	private boolean hasCode(String account, String code) {
		File[] files = new File(dataDir, "uploads").listFiles();
		if (account == null || code == null || files == null) {
			return false;
		}
		for (File f : files) {
			if (!f.getName().endsWith(".xml")) {
				continue;
			}
			try {
				Document doc = parse(Files.readAllBytes(f.toPath()));
				if (!account.equals(text(doc, "account"))) {
					continue;
				}
				for (String c : text(doc, "code").split(",")) {
					if (c.trim().equals(code)) {
						return true;
					}
				}
			} catch (Exception e) {
				// not an upload record
			}
		}
		return false;
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static String text(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : "";
	}

	/** The file named by path under dir, or null when the path leads out of dir. */
	private static File inside(File dir, String path) throws IOException {
		File f = new File(dir, path).getCanonicalFile();
		return f.getPath().startsWith(dir.getCanonicalPath() + File.separator) ? f : null;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bo.write(buf, 0, n);
		}
		return bo.toByteArray();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int code, String xml) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		send(ex, code, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
