/*
 * A table is just its row list; callers add or change rows there and then have the Databox write
 * the file.
 */
package tmtemplate.databox;

import java.util.ArrayList;
import java.util.List;

/** Eine Tabelle der Databox; beide Getter liefern die lebende Zeilenliste. */
public class DataboxTabelle {

	private List zeilen = new ArrayList();

	public List getZeilen() {
		return zeilen;
	}

	public List getZeilenForUpdate() {
		return zeilen;
	}

}
