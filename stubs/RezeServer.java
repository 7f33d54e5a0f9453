/*
 * Stand-in for the recipe server, which can't be had here; not the real server.
 * Start: java stubs/RezeServer.java PORT DATENORDNER (listens on 127.0.0.1 only).
 * Answers rezepte_get_rezepte_1.php to _4.php from the files rezepte.txt, zutaten.txt,
 * schritte.txt and kommentare.txt (one <item>...</item> a line) for the language l;
 * the licence n is not checked.
 */
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request is answered by filtering a data file line by line on the text of one tag, compared
 * in lower case, and wrapping the kept lines in a root element, joined by <NEXT />. Paths 2 and 3
 * first collect the rezeptid values of that language's recipes from rezepte.txt, then keep the
 * ingredient or step lines whose rezeptid is one of them. Any other path gets a 404 with no body.
 * A missing l matches the lines whose tag is absent or empty.
 */
public class RezeServer {

	private static File ordner;

	public static void main(String[] args) throws Exception {
		ordner = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String path = ex.getRequestURI().getPath();
					String lang = parameter(ex.getRequestURI().getRawQuery(), "l");
					String antwort;
					if (path.endsWith("rezepte_get_rezepte_1.php")) {
						antwort = antwort("rezepte", items("rezepte.txt", "lang", Collections.singleton(lang.toLowerCase())));
					} else if (path.endsWith("rezepte_get_rezepte_2.php")) {
						antwort = antwort("rezepte_zutaten", items("zutaten.txt", "rezeptid", rezeptIds(lang)));
					} else if (path.endsWith("rezepte_get_rezepte_3.php")) {
						antwort = antwort("rezepte_schritte", items("schritte.txt", "rezeptid", rezeptIds(lang)));
					} else if (path.endsWith("rezepte_get_rezepte_4.php")) {
						antwort = antwort("kommentare", items("kommentare.txt", "lang", Collections.singleton(lang.toLowerCase())));
					} else {
						ex.sendResponseHeaders(404, -1);
						return;
					}
					byte[] bytes = antwort.getBytes(StandardCharsets.UTF_8);
					ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
					ex.sendResponseHeaders(200, bytes.length);
					OutputStream out = ex.getResponseBody();
					out.write(bytes);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		System.out.println("RezeServer: http://127.0.0.1:" + args[0] + "/");
	}

	private static String parameter(String query, String name) throws Exception {
		String[] paare = (query == null) ? new String[0] : query.split("&");
		for (int i = 0; i < paare.length; i++) {
			int gleich = paare[i].indexOf('=');
			if (gleich > 0 && URLDecoder.decode(paare[i].substring(0, gleich), "UTF-8").equals(name)) {
				return URLDecoder.decode(paare[i].substring(gleich + 1), "UTF-8");
			}
		}
		return "";
	}

	/** Server-Ids der Rezepte einer Sprache. */
	private static Set rezeptIds(String lang) throws Exception {
		Set ids = new HashSet();
		for (Iterator it = items("rezepte.txt", "lang", Collections.singleton(lang.toLowerCase())).iterator(); it.hasNext();) {
			ids.add(tag((String) it.next(), "rezeptid"));
		}
		return ids;
	}

	/** Zeilen der Datei, deren Tag einen der Werte hat. */
	private static List items(String datei, String tag, Set werte) throws Exception {
		List items = new ArrayList();
		for (Iterator it = Files.readAllLines(new File(ordner, datei).toPath(), StandardCharsets.UTF_8).iterator(); it.hasNext();) {
			String zeile = ((String) it.next()).trim();
			if (!zeile.isEmpty() && werte.contains(tag(zeile, tag).toLowerCase())) {
				items.add(zeile);
			}
		}
		return items;
	}

	private static String tag(String item, String tag) {
		int start = item.indexOf("<" + tag + ">");
		int ende = item.indexOf("</" + tag + ">");
		return (start < 0 || ende < start) ? "" : item.substring(start + tag.length() + 2, ende);
	}

	private static String antwort(String wurzel, List items) {
		return "<" + wurzel + ">" + String.join("<NEXT />", items) + "</" + wurzel + ">";
	}

}
