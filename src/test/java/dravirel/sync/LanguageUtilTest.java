/*
 * Checks LanguageUtil on a fresh database: with no lang setting the language is en, and a set
 * value is trimmed and lowercased. Server ids such as DE-17-x split into a lowercase prefix and
 * the rest after the first dash, while the x-5, 17 and null cases give empty strings.
 */
package dravirel.sync;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmtemplate.Controller;
import tmtemplate.databox.Databox;

public class LanguageUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void languageAndIdHelpers() throws Exception {
		Controller c = new Controller(new Databox(tmp.getRoot()));
		assertEquals("en", LanguageUtil.getLanguage(c));
		c.setDBEinstellung("lang", " DE ");
		assertEquals("de", LanguageUtil.getLanguage(c));
		assertEquals(Arrays.asList("de"), LanguageUtil.getLanguageList(c));

		assertEquals("de", LanguageUtil.getLangPrefix("DE-17-x"));
		assertEquals("17-x", LanguageUtil.getIdSuffix("DE-17-x"));
		assertEquals("", LanguageUtil.getLangPrefix("x-5"));
		assertEquals("", LanguageUtil.getIdSuffix("17"));
		assertEquals("", LanguageUtil.getIdSuffix(null));
	}

}
