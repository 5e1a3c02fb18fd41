/*
 * Stand-in for the app's web server (/WebLogin/ on loopback): users (Login, Register, UserUpdate),
 * backups stored per user, type and month (FileServlet in, GetHealthParamServlet out, with the files
 * it names) and the software update (update.xml and the file it points to).
 */
package com.fennolor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

public class Server {

	/** The Java system property ConstVal reads the server address from. */
	public static final String PROPERTY = "cmihealth.server";
	private static final String ROOT = "/WebLogin/", UPDATE = ROOT + "AndroidAPK/cmiHealth/";

	private static HttpServer http;
	private static int port;
	private static String base;
	private static final Map<String, Map<String, String>> users = new HashMap<>();
	/** "user type yyyy-MM" -> TIME -> record (its tags; "files": the URLs of its files) */
	private static final Map<String, Map<String, Map<String, Object>>> backups = new HashMap<>();
	/** URL path -> content */
	private static final Map<String, byte[]> files = new HashMap<>();
	private static String updateXml;

	/** Starts the server (again on the same port after stop) and points the app's setting at it. */
	public static synchronized String start() {
		if (http == null) {
			try {
				http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			http.createContext(ROOT, ex -> {
				try {
					serve(ex);
				} catch (Exception e) {//a request it cannot take
					ex.sendResponseHeaders(500, -1);
					ex.close();
				}
			});
			http.start();
			port = http.getAddress().getPort();
			base = "http://127.0.0.1:" + port;
		}
		System.setProperty(PROPERTY, base);
		return base;
	}

	/** The server goes down: connections are refused until start(). What it stored stays. */
	public static synchronized void stop() {
		if (http != null)
			http.stop(0);
		http = null;
	}

	/** Publishes a version: update.xml names it, its message and where its file is. */
	public static synchronized void publish(String versionName, String msg, String fileName, byte[] content) {
		files.put(UPDATE + fileName, content);
		updateXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n" + tag("name", fileName)
				+ tag("versionname", versionName) + tag("downLoadPath", base + UPDATE + fileName)
				+ tag("size", "" + content.length) + tag("msg_zh", msg) + tag("msg_EN", msg) + "</update>\n";
	}

	private static synchronized void serve(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath(), name = path.substring(ROOT.length());
		byte[] body = readAll(ex.getRequestBody());
		String reply = null;
		byte[] file = null;
		if (name.equals("LoginServlet")) {
			Map<String, String> p = form(body), u = users.get(p.get("username"));
			boolean ok = u != null && String.valueOf(u.get("password")).equals(p.get("password"));
			reply = (ok ? "1\r\n" + new JSONObject(u) : "2\r\n{}");
		} else if (name.equals("RegisterServlet")) {
			Map<String, String> p = form(body);
			p.remove("isPhone");
			reply = users.containsKey(p.get("username")) ? "2" : "1";
			users.putIfAbsent(p.get("username"), p);
		} else if (name.equals("UserUpdate")) {
			JSONObject j = new JSONObject(form(body).get("UserInfo"));
			Map<String, String> u = users.get(j.optString("username"));
			if (u != null)
				for (Iterator<String> k = j.keys(); k.hasNext();) {
					String key = k.next();
					u.put(key, j.getString(key));
				}
			reply = u != null ? "1" : "2";
		} else if (name.equals("FileServlet")) {
			reply = store(multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) ? "1" : "0";
		} else if (name.equals("GetHealthParamServlet")) {
			Map<String, String> p = form(body);
			reply = "1\r\n" + query(p.get("username"), p.get("TYPE"), p.get("TIME"));
		} else if (name.equals("AndroidAPK/cmiHealth/update.xml")) {
			reply = updateXml;
		} else {
			file = files.get(path);
		}
		if (reply != null)
			file = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
		if (file != null)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(file);
			}
		ex.close();
	}

	/** Stores an upload: the app's backup XML (part "file"), and for ECG and SpO2 recordings the
	 * files of each record, sent under the record's path. */
	private static boolean store(Map<String, Map<String, byte[]>> parts) {
		Map<String, byte[]> xml = parts.remove("file");
		if (xml == null)
			return false;
		Map<String, Object> doc = new HashMap<>();
		List<Map<String, Object>> items = new ArrayList<>();
		try {
			SAXParserFactory.newDefaultInstance().newSAXParser().parse(new InputSource(new StringReader(
					new String(xml.values().iterator().next(), StandardCharsets.UTF_8))), new DefaultHandler() {
				Map<String, Object> item;
				StringBuilder text = new StringBuilder();

				public void startElement(String u, String l, String q, Attributes a) {
					text.setLength(0);
					if (q.equals("ITEM"))
						item = new LinkedHashMap<>();
				}

				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				public void endElement(String u, String l, String q) {
					if (q.equals("ITEM")) {
						items.add(item);
						item = null;
					} else
						(item != null ? item : doc).put(q, text.toString().trim());
				}
			});
		} catch (Exception e) {
			return false;
		}
		String user = (String) doc.get("USER"), type = (String) doc.get("TYPE");
		if (user == null || type == null)
			return false;
		String dir = ROOT + "files/" + hex(user) + (type.equals("ECG") ? "/ECG/" : "/SPO\\");
		for (Map<String, Object> item : items) {
			String time = (String) item.get("TIME"), digits = time.replaceAll("\\D", "");
			Map<String, byte[]> own = parts.get(item.get("path"));
			if (own != null) {
				List<String> urls = new ArrayList<>();
				for (Map.Entry<String, byte[]> f : new TreeMap<>(own).entrySet()) {
					String url = dir + digits + "_" + (f.getKey().matches("\\d\\..*") ? "0" : "") + f.getKey();
					files.put(url.replace('\\', '/'), f.getValue());
					urls.add(base + url);
				}
				item.put("files", urls);
			}
			backups.computeIfAbsent(user + " " + type + " " + time.substring(0, 7), k -> new TreeMap<>()).put(time, item);
		}
		return true;
	}

	/** The records of a user, type and month in the XML the app's AnalyseXML2* parsers read. */
	@SuppressWarnings("unchecked")
	private static String query(String user, String type, String month) {
		boolean recording = type.equals("ECG") || type.equals("SPO2_C");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root><TYPE>")
				.append(type.equals("SPO2_C") ? "SPO" : type).append("</TYPE><content>");
		for (Map<String, Object> item : backups.getOrDefault(user + " " + type + " " + month, new TreeMap<>()).values()) {
			if (!recording) {
				xml.append("<ITEM>");
				for (Map.Entry<String, Object> e : item.entrySet())
					xml.append(tag(e.getKey(), (String) e.getValue()).trim());
				xml.append("</ITEM>");
			} else
				for (String url : (List<String>) item.getOrDefault("files", new ArrayList<String>()))
					xml.append("<ITEM>").append(tag("FILENAME", url).trim()).append(type.equals("ECG")
							? tag("FROM", (String) item.get("from")).trim() + tag("RANK", (String) item.get("RANK")).trim() : "")
							.append("</ITEM>");
		}
		return xml.append("</content></Root>").toString();
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String kv : new String(body, StandardCharsets.UTF_8).split("&"))
			if (kv.contains("="))
				p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return p;
	}

	/** multipart/form-data: field name -> file name -> content */
	private static Map<String, Map<String, byte[]>> multipart(String contentType, byte[] body) {
		Map<String, Map<String, byte[]>> parts = new HashMap<>();
		String s = new String(body, StandardCharsets.ISO_8859_1), boundary = "--" + contentType.split("boundary=")[1];
		for (String part : s.split(boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String h = new String(part.substring(0, head).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			String field = h.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			String file = h.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
			parts.computeIfAbsent(field, k -> new TreeMap<>()).put(file,
					part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static String tag(String name, String value) {
		String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">\n";
	}

	private static String hex(String s) {
		StringBuilder h = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			h.append(String.format("%02x", b));
		return h.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
