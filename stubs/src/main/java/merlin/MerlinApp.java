/* Stand-in for merlin.MerlinApp (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import thunderheadeng.util.TeciProps;

/** The editor application; the stand-in only loads the application preferences. */
public class MerlinApp {
	/** The preferences file: ~/.inferno/prefs.properties (java.util.Properties format). */
	public static File prefsFile() {
		return new File(new File(System.getProperty("user.home"), ".inferno"), "prefs.properties");
	}

	/**
	 * Loads the application preferences from {@link #prefsFile()}.
	 * @throws IOException when the file does not exist or cannot be read
	 */
	public static TeciProps loadAppPreferences() throws IOException {
		File f = prefsFile();
		if (!f.isFile()) {
			throw new FileNotFoundException(f.getPath());
		}
		TeciProps props = new TeciProps();
		try (InputStream in = new FileInputStream(f)) {
			props.load(in);
		}
		return props;
	}
}
