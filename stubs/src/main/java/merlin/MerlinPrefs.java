/* Stand-in for merlin.MerlinPrefs (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin;

/** Names of the application preferences the simulator reads. */
public class MerlinPrefs {
	/** Preference naming the licence directory. */
	public static final String KEY_LICENSEDIR_PROP = "license.dir";
	/** Preference naming the licence server. */
	public static final String KEY_LICENSEDSERVER_PROP = "license.server";
}
