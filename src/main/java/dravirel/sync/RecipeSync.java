package dravirel.sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dravirel.gui.RezeGui;

import tmtemplate.Controller;
import tmtemplate.databox.DataboxZeile;
import tmtemplate.gui.standard.wait.TmDialogProgress;
import tmtemplate.tmUtils.TmLog;

/**
 * Downloads recipes (with their ingredients and steps) and recipe comments over HTTP
 * into the local DB, once for every language in {@link LanguageUtil#getLanguageList}.
 *
 * <p>progress budget per language: 1 (list) + 1 (ingredients) + 1 (steps) + 1 (comments) = 4
 * progress steps.
 */
public class RecipeSync {

	private Controller c_;
	private String baseUrl;

	public RecipeSync(Controller c) {
		c_ = c;
		baseUrl = ServerConfig.getBaseUrl(c);
	}

	/** Runs the download for every language this installation is configured for,
	 *  in a background thread with a progress dialog. */
	public void startUpdate(int updateType, int updateComments) {
		List languages = LanguageUtil.getLanguageList(c_);
		// 4 progress steps per language: recipe list, ingredients, steps and comments
		int phases = 4;
		// With one language this gives 4, matching the incProgress calls per language: three in
		// syncRecipe and one in syncComments.
		int steps = (phases * languages.size());

		TmDialogProgress dialog = new TmDialogProgress(c_.getGui(), c_.s("programm_aktualisieren"), steps);

		// The worker thread advances this same dialog through incProgress while it is shown.
		Thread t = new Thread(new RecipeSyncRunnable(this, updateType, updateComments, dialog));
		t.start();

		dialog.setVisible(true);
	}

	/** Runs the actual updates - called from the background thread. */
	public void runUpdate(int updateType, int updateComments, TmDialogProgress progressDialog) {
		// Stays true when updateType is 0 or less, so comments can still be synced without a
		// recipe update.
		boolean ok = true;

		List languages = LanguageUtil.getLanguageList(c_);

		if (updateType > 0) {
			// one language after another, stops at the first failure
			for (Iterator it = languages.iterator(); it.hasNext();) {
				String lang = (String) it.next();
				ok = syncRecipe(progressDialog, lang);
				// Later languages are skipped, and ok stays false, which also stops the comment
				// download.
				if (!ok) break;
			}
		}

		if (updateComments > 0 && ok) {
			// Spalte 15 aller Kommentare zurücksetzen
			for (DataboxZeile krow : (List<DataboxZeile>) c_.getData().getTabelle(2212, 0).getZeilenForUpdate()) {
				krow.set(15, "");
			}

			for (Iterator it = languages.iterator(); it.hasNext();) {
				String lang = (String) it.next();
				// A failure here is not returned, and the loop goes on with the next language.
				syncComments(progressDialog, lang);
			}
		}
	}

	/**
	 * Lädt Rezeptliste, Zutaten und Schritte einer Sprache vom Server und spielt sie
	 * in die lokale DB ein. Liefert false, wenn eine der Antworten fehlerhaft war.
	 */
	private boolean syncRecipe(TmDialogProgress progressDialog, String lang) {
		// The recipe licence is requested per language and sent as parameter "n" in all three
		// requests.
		String licence = HttpUtil.getRecipeLicence(c_, lang);

		// Rezepte holen
		String data = fetchRecipeList(lang, licence);
		progressDialog.incProgress();

		String rezepte = HttpUtil.getTagContent(data, "rezepte");
		if (rezepte.isEmpty()) {
			// The fetch methods return "" on any exception or on a "<rezepte>Error</rezepte>"
			// reply. A missing closing tag is therefore the failure signal, while a closing tag
			// with empty content is a valid empty list.
			if (data.contains("</rezepte>")) { // richtiges Ende gefunden, dann ist es eine leere Liste
				// The two skipped downloads still count, keeping three steps per language.
				progressDialog.incProgress();
				progressDialog.incProgress();
				return true;
			} else {
				c_.showFehler();
				return false;
			}
		}

		// Zutaten holen
		data = fetchRecipeIngredients(lang, licence);
		progressDialog.incProgress();
		// Nothing is stored for this language unless all three replies are complete, because
		// storeRecipes runs only after the last check.
		if (!data.contains("</rezepte_zutaten>")) {
			TmLog.log("Update error: getRezepte2");
			c_.showFehler();
			return false;
		}
		String zutaten = HttpUtil.getTagContent(data, "rezepte_zutaten");

		// Schritte holen
		data = fetchRecipeSteps(lang, licence);
		progressDialog.incProgress();
		if (!data.contains("</rezepte_schritte>")) {
			TmLog.log("Update error: getRezepte3");
			c_.showFehler();
			return false;
		}
		String schritte = HttpUtil.getTagContent(data, "rezepte_schritte");

		storeRecipes(rezepte, zutaten, schritte);
		return true;
	}

	/** Rezept-Liste einer Sprache von rezepte_get_rezepte_1.php. */
	private String fetchRecipeList(String lang, String licence) {
		try {
			// Keys and values are URL-encoded as UTF-8, and the trailing "&" is part of the
			// request as sent.
			String link = baseUrl + "rezepte_get_rezepte_1.php?" +
					URLEncoder.encode("l", "UTF-8") + "=" + URLEncoder.encode(lang, "UTF-8") + "&" +
					URLEncoder.encode("n", "UTF-8") + "=" + URLEncoder.encode(licence, "UTF-8") + "&";

			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String inputLine;
			StringBuilder buffer = new StringBuilder();

			// readLine drops line breaks, so a value spanning several lines is joined without
			// them.
			try {
				while ((inputLine = in.readLine()) != null) {
					System.out.println("inputLine:" + inputLine);
					buffer.append(inputLine);
				}
			} finally {
				in.close();
			}

			String ergebnis = "" + buffer;
			if (ergebnis.contains("<rezepte>Error</rezepte>")) {
				ergebnis = "";
			}
			return ergebnis;

		} catch (Exception e) {
			// Any failure, including a connection error, becomes "", which the callers treat as a
			// reply without its closing tag.
			System.out.println("RezeHttp_getRezepte error: " + e.toString());
			return "";
		}
	}

	/** Zutaten einer Sprache von rezepte_get_rezepte_2.php. */
	private String fetchRecipeIngredients(String lang, String licence) {
		try {
			// Same request, reading and error handling as fetchRecipeList; only the script
			// differs.
			String link = baseUrl + "rezepte_get_rezepte_2.php?" +
					URLEncoder.encode("l", "UTF-8") + "=" + URLEncoder.encode(lang, "UTF-8") + "&" +
					URLEncoder.encode("n", "UTF-8") + "=" + URLEncoder.encode(licence, "UTF-8") + "&";

			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String inputLine;
			StringBuilder buffer = new StringBuilder();

			try {
				while ((inputLine = in.readLine()) != null) {
					System.out.println("inputLine:" + inputLine);
					buffer.append(inputLine);
				}
			} finally {
				in.close();
			}

			String ergebnis = "" + buffer;
			if (ergebnis.contains("<rezepte>Error</rezepte>")) {
				ergebnis = "";
			}
			return ergebnis;

		} catch (Exception e) {
			System.out.println("RezeHttp_getRezepte error: " + e.toString());
			return "";
		}
	}

	/** Schritte einer Sprache von rezepte_get_rezepte_3.php. */
	private String fetchRecipeSteps(String lang, String licence) {
		try {
			// Same request, reading and error handling as fetchRecipeList; only the script
			// differs.
			String link = baseUrl + "rezepte_get_rezepte_3.php?" +
					URLEncoder.encode("l", "UTF-8") + "=" + URLEncoder.encode(lang, "UTF-8") + "&" +
					URLEncoder.encode("n", "UTF-8") + "=" + URLEncoder.encode(licence, "UTF-8") + "&";

			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String inputLine;
			StringBuilder buffer = new StringBuilder();

			try {
				while ((inputLine = in.readLine()) != null) {
					System.out.println("inputLine:" + inputLine);
					buffer.append(inputLine);
				}
			} finally {
				in.close();
			}

			String ergebnis = "" + buffer;
			if (ergebnis.contains("<rezepte>Error</rezepte>")) {
				ergebnis = "";
			}
			return ergebnis;

		} catch (Exception e) {
			System.out.println("RezeHttp_getRezepte error: " + e.toString());
			return "";
		}
	}

	/**
	 * Übernimmt Rezeptliste, Zutaten und Schritte (XML-Listen) in die lokale DB.
	 * Vorhandene Rezepte (per UUID gefunden) bekommen nur LANG-ID, Aktiv-Kennzeichen
	 * und Sprache neu; neue Rezepte bekommen Rezept-Zeile, Nachschlage-Einträge sowie
	 * Zutaten- und Schritte-Zeilen.
	 * Am Ende wird die Ansicht aktualisiert.
	 */
	private void storeRecipes(String recipesXml, String ingredientsXml, String stepsXml) {
		// Ingredients and steps are parsed completely first, because each new recipe below scans
		// both lists for its server id.
		List zutaten = new ArrayList();
		List schritte = new ArrayList();

		// Zutaten-XML -> DTOs (REZEPTID=0, BEZEICHNUNG=1, KAT=2, ANZ=3, EINHEIT=4)
		String[] itemsZutaten = ingredientsXml.split("<NEXT />");
		// Pieces whose item content is empty are skipped.
		for (int i = 0; i < itemsZutaten.length; i++) {
			String item = HttpUtil.getTagContent(itemsZutaten[i], "item");
			if (!item.isEmpty()) {
				DataboxZeile dto = c_.newDto();
				dto.set(0, HttpUtil.getTagContent(item, "rezeptid"));
				dto.set(1, HttpUtil.getTagContent(item, "bezeichnung"));
				dto.set(2, HttpUtil.getTagContent(item, "kat"));
				dto.set(3, HttpUtil.getTagContent(item, "anz"));
				dto.set(4, HttpUtil.getTagContent(item, "einheit"));
				zutaten.add(dto);
			}
		}
		// Schritte-XML -> DTOs (REZEPTID=0, NUMM=1, BILD=2, ZUTATEN=3, BESCHREIBUNG=4)
		String[] itemsSchritte = stepsXml.split("<NEXT />");
		for (int i = 0; i < itemsSchritte.length; i++) {
			String item = HttpUtil.getTagContent(itemsSchritte[i], "item");
			if (!item.isEmpty()) {
				DataboxZeile dto = c_.newDto();
				dto.set(0, HttpUtil.getTagContent(item, "rezeptid"));
				dto.set(1, HttpUtil.getTagContent(item, "numm"));
				dto.set(2, HttpUtil.getTagContent(item, "bild"));
				dto.set(3, HttpUtil.getTagContent(item, "zutaten"));
				dto.set(4, HttpUtil.getTagContent(item, "beschreibung"));
				schritte.add(dto);
			}
		}

		// Rezepte-XML -> Rezepte-Tabelle
		String[] itemsRezepte = recipesXml.split("<NEXT />");
		for (int i = 0; i < itemsRezepte.length; i++) {
			String item = HttpUtil.getTagContent(itemsRezepte[i], "item");
			if (!item.isEmpty()) {
				String rezeptid = HttpUtil.getTagContent(item, "rezeptid");
				String lang = HttpUtil.getTagContent(item, "lang");
				String uuid = HttpUtil.getTagContent(item, "uuid");
				// Example: lang "de" and rezeptid "17" give "DE-17". syncComments and
				// findRecipeByKey look recipes up by this exact form.
				String langId = lang.toUpperCase() + "-" + rezeptid;

				// prüfen, ob das Rezept bereits vorhanden ist
				DataboxZeile dto = findRecipeByUuid(uuid);
				if (dto != null) {
					// vorhandenes Rezept aktualisieren
					dto.set(6, langId);
					dto.set(24, "J");
					dto.set(25, lang);
					c_.getData().updateTabelle(2200, dto);
				} else {
					dto = c_.newDto();

					dto.set(0, HttpUtil.getTagContent(item, "create_dt") + ".0");
					dto.set(2, HttpUtil.getTagContent(item, "create_dt") + ".0");
					dto.set(4, uuid);

					dto.set(5, HttpUtil.getTagContent(item, "bezeichnung"));
					dto.set(6, langId);
					dto.set(7, HttpUtil.getTagContent(item, "kat"));
					dto.set(8, HttpUtil.getTagContent(item, "zweck"));
					dto.set(9, HttpUtil.getTagContent(item, "vart"));
					dto.set(10, HttpUtil.getTagContent(item, "schwiegr"));
					dto.set(11, HttpUtil.getTagContent(item, "tags"));
					dto.set(12, HttpUtil.getTagContent(item, "kochdauer"));
					dto.set(13, HttpUtil.getTagContent(item, "kalorien"));
					dto.set(14, HttpUtil.getTagContent(item, "beschreibung"));
					dto.set(15, HttpUtil.getTagContent(item, "hauptbild"));
					dto.set(16, HttpUtil.getTagContent(item, "autorId"));
					dto.set(17, HttpUtil.getTagContent(item, "autorName"));
					dto.set(18, HttpUtil.getTagContent(item, "autorStadt"));
					dto.set(19, HttpUtil.getTagContent(item, "autorKomment"));
					dto.set(24, "J");
					dto.set(25, lang);
					dto.set(26, HttpUtil.getTagContent(item, "autorRegis"));

					// Lookup entries and child rows below are written only when the recipe itself
					// is new.
					c_.getData().add(2200, dto);

					// Kategorie/Zweck/Vart/Schwierigkeitsgrad ergänzen, falls noch nicht vorhanden
					ensureLookupEntry(2201, HttpUtil.getTagContent(item, "kat"));
					ensureLookupEntry(2202, HttpUtil.getTagContent(item, "zweck"));
					ensureLookupEntry(2203, HttpUtil.getTagContent(item, "vart"));
					ensureLookupEntry(2204, HttpUtil.getTagContent(item, "schwiegr"));

					// Rezept-Zutaten/Schritte-Einträge NUR für neue Rezepte hinzufügen
					for (Iterator rit = zutaten.iterator(); rit.hasNext();) {
						DataboxZeile zrow = (DataboxZeile) rit.next();
						// Child rows are matched on the server recipe id but stored under the
						// uuid, so local ingredients and steps reference the recipe by uuid.
						if (zrow.get(0).equals(rezeptid)) {
							DataboxZeile znew = c_.newDto();
							znew.set(0, uuid);
							znew.set(1, zrow.get(1)); // BEZEICHNUNG
							znew.set(2, zrow.get(2)); // KAT
							znew.set(3, zrow.get(3)); // ANZ
							znew.set(4, zrow.get(4)); // EINHEIT
							c_.getData().add(2210, znew);

							ensureLookupEntry(2220, zrow.get(2));

							// Each pair is added at most once, and existing pairs are left alone.
							ensureCategoryIngredientLink(zrow.get(2), zrow.get(1)); // Verlinkung Zutaten-Kat -> Zutat
							ensureIngredientUnitLink(zrow.get(1), zrow.get(4)); // Verlinkung Zutat -> Einheit
						}
					}

					for (Iterator rit = schritte.iterator(); rit.hasNext();) {
						DataboxZeile srow = (DataboxZeile) rit.next();
						if (srow.get(0).equals(rezeptid)) {
							DataboxZeile snew = c_.newDto();
							snew.set(0, uuid);
							snew.set(1, srow.get(1)); // NUMM
							snew.set(2, srow.get(2)); // BILD
							snew.set(3, srow.get(3)); // ZUTATEN
							snew.set(4, srow.get(4)); // BESCHREIBUNG

							c_.getData().add(2211, snew);
						}
					}
				}
			}
		}

		// Ansicht aktualisieren
		((RezeGui) c_.getGui()).getTablePanel().refreshTabelle(null);
	}

	// ======================================================================
	// DB-Hilfsmethoden
	// ======================================================================

	private DataboxZeile findRecipeByUuid(String uuid) {
		// The first row with an equal uuid wins, with case ignored.
		for (DataboxZeile row : (List<DataboxZeile>) c_.getData().getTabelle(2200, 0).getZeilen()) {
			if (uuid.equalsIgnoreCase(row.get(4))) {
				return row;
			}
		}
		return null;
	}

	private DataboxZeile findCommentRow(String commentId) {
		for (DataboxZeile row : (List<DataboxZeile>) c_.getData().getTabelle(2212, 0).getZeilen()) {
			if (commentId.equalsIgnoreCase(row.get(0))) {
				return row;
			}
		}
		return null;
	}

	/** Fügt einen Eintrag nur dann an, wenn sein Name (Index 2) noch nicht vorhanden ist. */
	private void ensureLookupEntry(int tabelle, String name) {
		// Exact, case-sensitive comparison. An empty name is stored like any other value.
		for (DataboxZeile row : (List<DataboxZeile>) c_.getData().getTabelle(tabelle, 0).getZeilen()) {
			if (row.get(2).equals(name)) {
				return;
			}
		}
		DataboxZeile neu = c_.newDto();
		neu.set(2, name);
		c_.getData().add(tabelle, neu);
	}

	/** Fügt einen Link (Index 0/Index 1) in Tabelle 2221 nur dann an, wenn dieses Paar noch nicht vorhanden ist. */
	private void ensureCategoryIngredientLink(String first, String second) {
		for (DataboxZeile row : (List<DataboxZeile>) c_.getData().getTabelle(2221, 0).getZeilen()) {
			if (row.get(0).equals(first) && row.get(1).equals(second)) {
				return;
			}
		}
		DataboxZeile neu = c_.newDto();
		neu.set(0, first);
		neu.set(1, second);
		c_.getData().add(2221, neu);
	}

	/** Fügt einen Link (Index 0/Index 1) in Tabelle 2222 nur dann an, wenn dieses Paar noch nicht vorhanden ist. */
	private void ensureIngredientUnitLink(String first, String second) {
		for (DataboxZeile row : (List<DataboxZeile>) c_.getData().getTabelle(2222, 0).getZeilen()) {
			if (row.get(0).equals(first) && row.get(1).equals(second)) {
				return;
			}
		}
		DataboxZeile neu = c_.newDto();
		neu.set(0, first);
		neu.set(1, second);
		c_.getData().add(2222, neu);
	}

	// ======================================================================
	// Kommentare
	// ======================================================================

	/** Kommentare-Liste einer Sprache von rezepte_get_rezepte_4.php. */
	private String fetchRecipeComments(String lang, String licence) {
		try {
			// Same request, reading and error handling as fetchRecipeList; only the script
			// differs.
			String link = baseUrl + "rezepte_get_rezepte_4.php?" +
					URLEncoder.encode("l", "UTF-8") + "=" + URLEncoder.encode(lang, "UTF-8") + "&" +
					URLEncoder.encode("n", "UTF-8") + "=" + URLEncoder.encode(licence, "UTF-8") + "&";

			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String inputLine;
			StringBuilder buffer = new StringBuilder();

			try {
				while ((inputLine = in.readLine()) != null) {
					System.out.println("inputLine:" + inputLine);
					buffer.append(inputLine);
				}
			} finally {
				in.close();
			}

			String ergebnis = "" + buffer;
			if (ergebnis.contains("<rezepte>Error</rezepte>")) {
				ergebnis = "";
			}
			return ergebnis;

		} catch (Exception e) {
			System.out.println("RezeHttp_getRezepte error: " + e.toString());
			return "";
		}
	}

	/**
	 * Kommentare einer Sprache holen und in die Kommentar-Tabelle 2212 einspielen.
	 * Vorhandene Kommentare werden in Spalte 14 markiert; neue werden nur angelegt,
	 * wenn das kommentierte Rezept lokal vorhanden ist.
	 */
	private void syncComments(TmDialogProgress progressDialog, String lang) {
		// Comments use their own licence, separate from the recipe licence.
		String licence = HttpUtil.getCommentLicence(c_, lang);

		String data = fetchRecipeComments(lang, licence);
		progressDialog.incProgress();

		String kommentare = HttpUtil.getTagContent(data, "kommentare");
		if (kommentare.isEmpty()) {
			// Unlike syncRecipe, a failure here only shows the error, and runUpdate continues with
			// the next language.
			if (!data.contains("</kommentare>")) { // kein richtiges Ende -> Fehler, sonst leere Liste
				c_.showFehler();
			}
			return;
		}

		String[] items = kommentare.split("<NEXT />");
		for (int i = 0; i < items.length; i++) {
			String item = HttpUtil.getTagContent(items[i], "item");
			if (item.isEmpty()) continue;

			String kommentarid = HttpUtil.getTagContent(item, "kommentarid");

			// vorhandenen Kommentar aktualisieren oder neuen anlegen
			DataboxZeile dto = findCommentRow(kommentarid);
			if (dto != null) {
				dto.set(14, "J");
				c_.getData().updateTabelle(2212, dto);
				continue;
			}

			dto = c_.newDto();
			dto.set(0, kommentarid);
			// LANG-ID des kommentierten Rezepts
			dto.set(1, HttpUtil.getTagContent(item, "lang").toUpperCase() + "-" + HttpUtil.getTagContent(item, "rezeptid"));
			dto.set(2, HttpUtil.getTagContent(item, "create_dt") + ".0");
			dto.set(4, HttpUtil.getTagContent(item, "bewertung"));
			dto.set(5, HttpUtil.getTagContent(item, "komment"));
			dto.set(6, HttpUtil.getTagContent(item, "autorId"));
			dto.set(7, HttpUtil.getTagContent(item, "autorName"));
			dto.set(8, HttpUtil.getTagContent(item, "autorStadt"));
			dto.set(9, HttpUtil.getTagContent(item, "autorRegis"));
			dto.set(10, HttpUtil.getTagContent(item, "autorBild"));
			// Rezept-Name und Kategorie aus dem lokal vorhandenen Rezept übernehmen
			DataboxZeile rec = findRecipeByKey(HttpUtil.getTagContent(item, "lang").toUpperCase() + "-" + HttpUtil.getTagContent(item, "rezeptid"));
			// A comment on a recipe not present locally is not stored, so a later run treats it as
			// new again.
			if (rec != null) {
				dto.set(12, rec.get(5));
				dto.set(13, rec.get(7));
				dto.set(14, "J");
				dto.set(15, "J");

				c_.getData().add(2212, dto);
			}
		}
	}

	/** Sucht ein Rezept per LANG-ID (Spalte 6) in der lokalen DB. */
	private DataboxZeile findRecipeByKey(String langId) {
		for (DataboxZeile row : (List<DataboxZeile>) c_.getData().getTabelle(2200, 0).getZeilen()) {
			// Exact, case-sensitive match, unlike the uuid and comment id lookups.
			if (row.get(6).equals(langId)) {
				return row;
			}
		}
		return null;
	}

}
