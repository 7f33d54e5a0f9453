/*
 * Writes a row whose value holds a tab, a carriage return, a newline and backslashes through one
 * Databox, then reads it back through a new one, so escape and unescape must undo each other
 * exactly.
 */
package tmtemplate.databox;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataboxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void specialCharactersSurviveWriteAndRead() throws Exception {
		String wert = "a\tb\r\nc\\n\\";
		DataboxZeile row = new DataboxZeile();
		row.set(1, wert);
		new Databox(tmp.getRoot()).add(2200, row);

		DataboxZeile gelesen = (DataboxZeile) new Databox(tmp.getRoot()).getTabelle(2200, 0).getZeilen().get(0);
		// set(1, ...) filled index 0 with an empty string, and that empty string must survive the
		// file too.
		assertEquals("", gelesen.get(0));
		assertEquals(wert, gelesen.get(1));
		assertEquals(2, gelesen.getWerteSize());
	}

}
