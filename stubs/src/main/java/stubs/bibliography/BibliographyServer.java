// Stand-in for the bibliography server that groupweb.dblpExportBibtex reads: person pages as XML
// (/pers/xx/<letter>/<Last>:<First>) and BibTeX records (/rec/bib2/<key>.bib). The program reaches it
// as an HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT); the absolute URL in the request
// line is answered by its path. Pages are built from records.json beside this class; other paths: 404.
package stubs.bibliography;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BibliographyServer {

	static final String[] FIELDS = { "author", "editor", "title", "journal", "booktitle", "volume",
			"publisher", "pages", "year", "crossref" };

	final Map<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();

	BibliographyServer() throws IOException {
		try (InputStream in = BibliographyServer.class.getResourceAsStream("records.json")) {
			for (Object r : new JSONArray(new JSONTokener(in)))
				records.put(((JSONObject) r).getString("key"), (JSONObject) r);
		}
	}

	/** Starts the stand-in on localhost:port (0 picks a free port). */
	public static HttpServer start(int port) throws IOException {
		BibliographyServer b = new BibliographyServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", b::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Bibliography stand-in on localhost:" + server.getAddress().getPort());
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), body = null;
		if (path.startsWith("/pers/xx/"))
			body = person(path.substring(path.lastIndexOf('/') + 1));
		else if (path.startsWith("/rec/bib2/") && path.endsWith(".bib"))
			body = bib(path.substring(10, path.length() - 4), ex.getRequestURI().toString());
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", (path.endsWith(".bib") ? "text/plain" : "application/xml") + "; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}

	/** Person page of "Last:First" (underscores for spaces): every record naming them as author or editor. */
	String person(String urlpt) {
		String[] p = urlpt.split(":", 2);
		if (p.length < 2)
			return null;
		String name = (p[1] + " " + p[0]).replace('_', ' ');
		StringBuilder rs = new StringBuilder();
		int n = 0;
		for (JSONObject r : records.values()) {
			if (!values(r, "author").contains(name) && !values(r, "editor").contains(name))
				continue;
			n++;
			String type = r.getString("type");
			rs.append("<r><").append(type).append(" key=\"").append(r.getString("key")).append("\" mdate=\"")
					.append(r.getString("mdate")).append("\">");
			for (String f : FIELDS)
				for (String v : values(r, f))
					rs.append('<').append(f).append('>').append(xml(v)).append("</").append(f).append('>');
			rs.append("</").append(type).append("></r>\n");
		}
		if (n == 0)
			return null;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dblpperson name=\"" + xml(name) + "\" n=\"" + n + "\">\n"
				+ rs + "</dblpperson>\n";
	}

	/** BibTeX of a record, one field a line; an entry with a crossref is followed by the referenced entry. */
	String bib(String key, String self) {
		JSONObject r = records.get(key);
		if (r == null)
			return null;
		StringBuilder b = new StringBuilder("@").append(r.getString("type")).append("{DBLP:").append(key).append(",\n");
		for (String f : FIELDS)
			if (r.has(f))
				b.append(String.format("  %-9s = {%s},\n", f, (f.equals("crossref") ? "DBLP:" : "") + String.join(" and ", values(r, f))));
		b.append(String.format("  %-9s = {%s},\n", "timestamp", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(LocalDate.parse(r.getString("mdate")).atStartOfDay(ZoneOffset.UTC))));
		b.append(String.format("  %-9s = {%s}\n}\n", "biburl", self.replace("/rec/bib2/", "/rec/bib/").replaceAll("\\.bib$", "")));
		if (r.has("crossref"))
			b.append(bib(r.getString("crossref"), self.replace(key, r.getString("crossref"))));
		return b.toString();
	}

	/** The values of a field: the items of a list (authors, editors), else the one value, else none. */
	static List<String> values(JSONObject r, String field) {
		List<String> l = new ArrayList<String>();
		if (r.optJSONArray(field) != null)
			for (Object o : r.getJSONArray(field))
				l.add(o.toString());
		else if (r.has(field))
			l.add(r.get(field).toString());
		return l;
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}
}
