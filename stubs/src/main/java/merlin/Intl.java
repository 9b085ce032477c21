/* Stand-in for merlin.Intl (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin;

/**
 * Translation lookup. The key is the English text itself; the stand-in has no translations
 * and hands the text back unchanged (callers use it as a format string).
 */
public class Intl {
	public static String intl(String englishText) {
		return englishText;
	}
}
