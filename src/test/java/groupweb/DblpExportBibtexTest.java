/*
 * Runs groupweb.dblpExportBibtex against the local BibliographyServer, which it reaches as an HTTP
 * proxy set through system properties, and checks the BibTeX file it writes. The first test saves
 * the proxy properties, any existing output/output_bibtex.bib file and the state of the output
 * directory, then puts all of them back in finally. The second runs the program in a child JVM
 * with too few arguments and checks its exit status and error message.
 */
package groupweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.bibliography.BibliographyServer;

public class DblpExportBibtexTest {

	/**
	 * Pattern.quote makes the text match literally; a limit of -1 keeps trailing empty pieces, so
	 * the piece count minus one is the number of occurrences. For example, "a,b," split on ","
	 * gives 3 pieces, so the count is 2.
	 */
	static int count(String s, String part) {
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void exportsEachPaperOnceWithinTheYears() throws Exception {
		// Port 0 picks a free port.
		HttpServer server = BibliographyServer.start(0);
		// The previous proxy settings are kept so finally can put them back.
		String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
		// the output path is fixed relative to the working dir: make output/ there, then put back what was
		File dir = new File("output"), file = new File(dir, "output_bibtex.bib");
		// mkdir returns true only if it created the directory, so only then is the directory
		// removed afterwards.
		boolean madeDir = dir.mkdir();
		byte[] old = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		try {
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			// A static collection of the program, cleared so keys kept from an earlier run in this
			// JVM don't carry over.
			dblpExportBibtex.keys.clear();
			String pers = dblpExportBibtex.bibTexURLROOT.replace("/rec/bib2/", "/pers/hd/");
			// Three author pages and the years 2013 to 2016; the asserts below expect the papers
			// outside that range to be left out.
			dblpExportBibtex.main(new String[] { pers + "d/Doe:Jane", pers + "r/Roe:Richard", pers + "p/Poe:Anna", "2013", "2016" });
			String out = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// The co-authored paper is found on both authors' pages yet must appear once.
			assertEquals(1, count(out, "@inproceedings{DBLP:conf/wbs/DoeR15,\n  author    = {Jane Doe and Richard Roe},"));
			// the crossref'd block goes with the paper; the editor's own entry stays, once
			assertEquals(1, count(out, "@proceedings{DBLP:conf/wbs/2015,\n  editor    = {Richard Roe},"));
			assertTrue(out.contains("title     = {A Reader's Guide to Co-Author Graphs},")); // single paper page
			assertFalse(out.contains("Doe12") || out.contains("Roe18"));
			// The crossref and timestamp lines the server sends must be removed from the output.
			assertFalse(out.contains("crossref") || out.contains("timestamp"));
		} finally {
			server.stop(0);
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
			// Puts back the earlier file, or deletes the file if none was there before.
			if (old != null)
				Files.write(file.toPath(), old);
			else
				file.delete();
			if (madeDir)
				dir.delete();
		}
	}

	/**
	 * A null value means the property was unset; System.setProperty rejects null, so the property
	 * is cleared instead.
	 */
	static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	@Test
	public void tooFewArgumentsIsAnError() throws Exception {
		// the program ends with System.exit, so it runs in its own JVM
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), dblpExportBibtex.class.getName(), "2013", "2016").start();
		// stderr is read to its end before waitFor, so the child can't block on a full pipe.
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// The run must end with exit status 255.
		assertEquals(255, p.waitFor());
		assertTrue(err.contains("ERROR: Arguments required -> \"author1URL [author2URL ... authorNURL] YEAR_FROM YEAR_TO\""));
	}
}
