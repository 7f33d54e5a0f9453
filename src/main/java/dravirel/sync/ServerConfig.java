/*
 * Gives one place to read the recipe server address, which is kept in the local DB settings file.
 */
package dravirel.sync;

import tmtemplate.Controller;

/** Adresse des Rezept-Servers. */
public class ServerConfig {

	/** DB-Einstellung "reze_server" (Basis-URL, endet mit "/"), "" wenn nicht gesetzt. */
	public static String getBaseUrl(Controller c) {
		return c.getDBEinstellung("reze_server");
	}

}
