/*
 * Logging prints the text as one line on standard output and adds nothing else.
 */
package tmtemplate.tmUtils;

/** Log: eine Zeile auf der Standardausgabe. */
public class TmLog {

	public static void log(String text) {
		System.out.println(text);
	}

}
