/* Stand-in for merlin.PathfinderLM (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin;

import thunderheadeng.util.TeciProps;

/**
 * Licence manager stand-in. There is no licence server here, so it ALWAYS REFUSES:
 * it never starts and is never authorized, whatever the preferences, environment or date.
 * Tests that must run the Engine put their own subclass in its place.
 */
public class PathfinderLM {
	public PathfinderLM() {
	}

	/** Would start the licence manager from the preferences; the stand-in always refuses. */
	public boolean startFromPrefs(TeciProps prefs, String dirKey, String serverKey) {
		return false;
	}

	public String getDescription() {
		return "stand-in licence manager: no licence server is available, every request is refused";
	}

	public boolean isAuthorized() {
		return false;
	}

	public void closeLM() {
	}
}
