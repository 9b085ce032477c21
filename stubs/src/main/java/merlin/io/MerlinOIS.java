/* Stand-in for merlin.io.MerlinOIS (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Reads the stand-in .pth file: a header line {@code PTH <version>} followed by the model
 * in the simulator's own .txt format (the input of inferno.parse2.SimpleParser), UTF-8.
 */
public class MerlinOIS implements Closeable {
	/** The header's first word. */
	public static final String MAGIC = "PTH";
	/** The newest format version this reader knows. */
	public static final int VERSION = 1;

	private final BufferedReader d_in;
	private int d_version;

	public MerlinOIS(InputStream in) {
		d_in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		d_version = 0;
	}

	/**
	 * Reads the header and returns the model text that follows it.
	 * @throws IOException when the header is missing or the file's version is newer than {@link #VERSION}
	 */
	public String readModel() throws IOException {
		String header = d_in.readLine();
		String[] tokens = header == null ? new String[0] : header.trim().split("\\s+");
		if (tokens.length != 2 || !tokens[0].equals(MAGIC)) {
			throw new IOException("not a .pth file: the first line must be \"" + MAGIC + " <version>\"");
		}
		try {
			d_version = Integer.parseInt(tokens[1]);
		}
		catch (NumberFormatException e) {
			throw new IOException("bad .pth version: " + tokens[1]);
		}
		if (isNewer()) {
			throw new IOException(".pth version " + d_version + " is newer than this reader (" + VERSION + ")");
		}
		StringWriter text = new StringWriter();
		d_in.transferTo(text);
		return text.toString();
	}

	/** Whether the file read is of a newer version than this reader knows. */
	public boolean isNewer() {
		return d_version > VERSION;
	}

	@Override
	public void close() throws IOException {
		d_in.close();
	}
}
