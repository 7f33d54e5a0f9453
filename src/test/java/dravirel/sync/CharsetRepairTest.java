/*
 * Checks the charset repair on a temporary database folder: garbled text in several table files is
 * rewritten once, and the setting reze_zs_rep records that the repair ran. fixMojibake must return
 * null for input it cannot or need not repair, and the repaired text otherwise.
 */
package dravirel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dravirel.RezeAppController;

import tmtemplate.databox.Databox;

public class CharsetRepairTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the raw file bytes as UTF-8, so the assertions see what is on disk and not what any
	 * Databox cache holds.
	 */
	private String lesen(File datei) throws Exception {
		return new String(Files.readAllBytes(datei.toPath()), StandardCharsets.UTF_8);
	}

	private void schreiben(File datei, String text) throws Exception {
		Files.write(datei.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void repairsOnceAtStart() throws Exception {
		File db = tmp.getRoot();
		// The third value, ok, is not garbled and must come back unchanged.
		schreiben(new File(db, "2200.txt"), "0\tKÃ¼he\tok\n");
		schreiben(new File(db, "2212.txt"), "k1\tGemÃ¼se\n");
		// Großbuchstaben-Umlaute und ß: das zweite Byte steht als WIN1252-Satzzeichen da
		schreiben(new File(db, "2221.txt"), "Ã„pfel\tÃ–l\tÃœber\tStraÃŸe\n");

		CharsetRepair.repairCharset(new RezeAppController(new Databox(db)));
		assertEquals("0\tKühe\tok\n", lesen(new File(db, "2200.txt")));
		assertEquals("k1\tGemüse\n", lesen(new File(db, "2212.txt")));
		assertEquals("Äpfel\tÖl\tÜber\tStraße\n", lesen(new File(db, "2221.txt")));
		// A fresh Databox reads the settings file again, which proves the marker was stored on
		// disk and not just held in memory.
		assertEquals("1", new Databox(db).getEinstellung("reze_zs_rep"));

		// zweiter Start: nichts wird mehr angefasst
		schreiben(new File(db, "2200.txt"), "0\tKÃ¼he\n");
		// The stored marker alone decides this; the file holds the same garbled text as before.
		CharsetRepair.repairCharset(new RezeAppController(new Databox(db)));
		assertEquals("0\tKÃ¼he\n", lesen(new File(db, "2200.txt")));
	}

	@Test
	public void fixMojibakeLeavesWhatIsNoMojibake() {
		assertNull(CharsetRepair.fixMojibake("Ã"));
		assertNull(CharsetRepair.fixMojibake("Kühe"));
		// '中' ist in windows-1252 nicht darstellbar
		assertNull(CharsetRepair.fixMojibake("KÃ¼he 中"));
		// C3 BC C3 ist kein vollständiges UTF-8
		assertNull(CharsetRepair.fixMojibake("Ã¼Ã"));
		assertEquals("Preis 5 €: Kühe", CharsetRepair.fixMojibake("Preis 5 â‚¬: KÃ¼he"));
	}

}
