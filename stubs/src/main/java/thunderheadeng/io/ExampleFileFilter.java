/* Stand-in for thunderheadeng.io.ExampleFileFilter (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.io;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/** A file chooser filter for one file name extension (case-insensitive); directories are accepted. */
public class ExampleFileFilter extends FileFilter {
	private final String d_ext;
	private final String d_description;

	/** @param ext the extension without the dot, e.g. "txt" */
	public ExampleFileFilter(String ext, String description) {
		d_ext = ext.startsWith(".") ? ext.substring(1) : ext;
		d_description = description;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase(Locale.ROOT);
		return name.endsWith("." + d_ext.toLowerCase(Locale.ROOT));
	}

	/** The description followed by the pattern, e.g. "Inferno files (*.txt)". */
	@Override
	public String getDescription() {
		return d_description + " (*." + d_ext + ")";
	}
}
