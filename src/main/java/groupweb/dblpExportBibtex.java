/*
 * Exports BibTeX for one or more authors from the DBLP service, keeping only records in a year
 * range, and writes the result to stdout and to output/output_bibtex.bib. main walks the author
 * URLs. For each one, getPapers fetches and parses the author's XML listing.
 * insertOrUpdatePublication then downloads each unseen, in-range record's .bib text and appends it
 * to the shared static bibTex buffer. Every download goes through getContentFromDBLP, which
 * escapes the text so the XML parser accepts it. main undoes that escaping and reflows the entries
 * only after all authors are processed.
 */
package groupweb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class dblpExportBibtex {

	/**
	 * Year bounds, inclusive; a value of 0 disables that side of the filter, so YEAR_FROM=2010
	 * with YEAR_TO=0 keeps 2010 onward.
	 */
	public static int YEAR_FROM = 0;
	public static int YEAR_TO = 0;

	public static final String bibTexURLROOT = "http://dblp.uni-trier.de/rec/bib2/";
	public static final String bibTexURLEXT = ".bib";

	/**
	 * Record keys already exported, shared across all authors, so a paper co-written by two listed
	 * authors is emitted once.
	 */
	public static HashMap<String, Object> keys = new HashMap<String, Object>();

	static String bibTex = "";

	public static void main(String[] args) throws Exception {

		// At least one author URL plus the two trailing years is required; a non-numeric year
		// throws NumberFormatException here.
		if (args.length > 2) {

			YEAR_FROM = Integer.parseInt(args[args.length - 2]);
			YEAR_TO = Integer.parseInt(args[args.length - 1]);

			// Header comment section before the export
			dblpExportBibtex.bibTex += "% =======================================================================================\n\n";
			dblpExportBibtex.bibTex += "% ====================================== BIBTEX  ======================================\n\n";
			dblpExportBibtex.bibTex += "% =======================================================================================\n\n";
			for (int i = 0; i < args.length - 2; i++) {
				dblpExportBibtex.bibTex += "% ====================================== Author: "
						+ args[i]
						+ " ======================================\n\n";
				HashMap<String, String> user = new HashMap<String, String>();
				user.put("dblpURL", args[i]);
				getPapers(user);
			}

			// Downloaded lines were joined without newlines and escaped, so this restores
			// apostrophes and ampersands. It then breaks after each "}," and before author/editor
			// fields, drops crossref and timestamp fields, and starts each @proceedings entry on
			// its own line.
			dblpExportBibtex.bibTex = dblpExportBibtex.bibTex
					.replaceAll("&apos;", "'").replaceAll("&amp;", "&")
					.replaceAll("\\},", "\\},\n")
					.replaceAll(",  author", ",\n  author")
					.replaceAll(",  editor", ",\n  editor")
					.replaceAll("  crossref  = \\{[A-Za-z0-9\\:\\/]+\\},\n", "")
					.replaceAll("  timestamp = \\{.*\\},\n", "")
					.replaceAll("}@proceedings", "}\n@proceedings");

			System.out.println(dblpExportBibtex.bibTex);

			// The output directory must already exist, or FileWriter throws.
			File output = new File("output/output_bibtex.bib");

			BufferedWriter bw = new BufferedWriter(new FileWriter(output));

			bw.write(bibTex);
			bw.flush();
			bw.close();

		} else {
			System.err
					.println("ERROR: Arguments required -> \"author1URL [author2URL ... authorNURL] YEAR_FROM YEAR_TO\"");
			System.exit(-1);
		}

	}

	private static void getPapers(HashMap<String, String> user) {

		if (user.get("dblpURL") != null
				&& !user.get("dblpURL").toString().isEmpty()) {

			// Every "hd" in the URL is replaced by "xx" before fetching.
			String body = getContentFromDBLP(user.get("dblpURL")
					.toString().replace("hd", "xx"));

			try {

				// The listing is expected under dblpperson, with one "r" element per record.
				JSONArray publications = XML.toJSONObject(body)
						.getJSONObject("dblpperson")
						.getJSONArray("r");

				for (Object publication : publications) {
					insertOrUpdatePublication(user, (JSONObject) publication);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				// a single publication is not wrapped in an array
				try {
					insertOrUpdatePublication(
							user,
							XML.toJSONObject(body).getJSONObject(
									"dblpperson").getJSONObject("r"));
				} catch (Exception single) {
					single.printStackTrace();
				}
			}
		}
	}

	private static void insertOrUpdatePublication(
			HashMap<String, String> user, JSONObject publication) {

		String bibtex = "";
		JSONObject inner = new JSONObject();
		String type = "";
		// Only the first matching type is used; if none matches, inner stays empty, has no key and
		// the record is skipped.
		if (publication.has("article")) {

			type = "article";
			inner = publication.getJSONObject(type);

		} else if (publication.has("inproceedings")) {

			type = "inproceedings";
			inner = publication.getJSONObject(type);

		} else if (publication.has("proceedings")) {

			type = "proceedings";
			inner = publication.getJSONObject(type);

		} else if (publication.has("book")) {

			type = "book";
			inner = publication.getJSONObject(type);

		} else if (publication.has("incollection")) {

			type = "incollection";
			inner = publication.getJSONObject(type);

		} else if (publication.has("phdthesis")) {

			type = "phdthesis";
			inner = publication.getJSONObject(type);

		} else if (publication.has("masterthesis")) {

			type = "masterthesis";
			inner = publication.getJSONObject(type);

		} else if (publication.has("www")) {

			type = "www";
			inner = publication.getJSONObject(type);

		}

		// The key is recorded only when the year also passes, so an out-of-range record is
		// rechecked if another author lists it.
		if (inner.has("key")
				&& !keys.containsKey(inner.getString("key"))) {

			if (inner.has("year")
					&& (inner.getInt("year") >= dblpExportBibtex.YEAR_FROM || dblpExportBibtex.YEAR_FROM == 0)
					&& (inner.getInt("year") <= dblpExportBibtex.YEAR_TO || dblpExportBibtex.YEAR_TO == 0)) {

				keys.put(inner.getString("key"), inner);

				String urlBibtex = dblpExportBibtex.bibTexURLROOT
						+ inner.getString("key")
						+ dblpExportBibtex.bibTexURLEXT;
				String bibtexbody = getContentFromDBLP(urlBibtex);
				if (bibtexbody == null) {
					return;
				}
				// Because the body is one joined string, the greedy pattern removes everything
				// from a "}@proceedings{" through the last "}}", leaving just the first entry's
				// closing brace.
				bibtexbody = bibtexbody.replaceAll(
						"\\}@proceedings\\{.*\\}\\}", "}");
				bibTex += bibtexbody + "\n\n";
			}

		}
	}

	/**
	 * Returns the body as one string with line breaks dropped, or null on any failure after
	 * printing the stack trace.
	 */
	private static String getContentFromDBLP(String dblpUrl) {
		HttpURLConnection connection = null;
		try {

			URL url;
			url = new URL(dblpUrl);

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");

			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					Charset.forName("UTF-8")));
			String line;
			StringBuilder response = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				// HTML entities are decoded first and then '&' and '\'' are re-escaped, so the
				// text stays parseable by XML.toJSONObject.
				response.append(xmlEscapeText(StringEscapeUtils
						.unescapeHtml(line)));

			}

			rd.close();

			return response.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Only ampersand and apostrophe are escaped; '<' and '>' pass through unchanged.
	 */
	private static String xmlEscapeText(String t) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
