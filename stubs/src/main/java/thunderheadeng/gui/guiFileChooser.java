/* Stand-in for thunderheadeng.gui.guiFileChooser (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/** A JFileChooser with an optional "All supported types" filter (chosen when enabled) and a filter choice by file. */
@SuppressWarnings("serial")
public class guiFileChooser extends JFileChooser {
	/** Accepts what any of the added filters accepts. */
	private final FileFilter d_allSupported = new FileFilter() {
		@Override
		public boolean accept(File f) {
			for (FileFilter ff : getAddedFilters())
				if (ff.accept(f))
					return true;
			return false;
		}

		@Override
		public String getDescription() {
			return "All supported types";
		}
	};

	public guiFileChooser() {
	}

	public void setAllSupportedTypesFilterEnabled(boolean enabled) {
		if (enabled) {
			addChoosableFileFilter(d_allSupported);
			setFileFilter(d_allSupported);
		} else {
			removeChoosableFileFilter(d_allSupported);
		}
	}

	/** Selects the first added filter that accepts the file; the selection stays as it is when none does. */
	public void selectFirstAppropriateFilter(File f) {
		if (f == null)
			return;
		for (FileFilter ff : getAddedFilters()) {
			if (ff.accept(f)) {
				setFileFilter(ff);
				return;
			}
		}
	}

	/** The choosable filters except the accept-all and all-supported ones, in order. */
	private java.util.List<FileFilter> getAddedFilters() {
		java.util.List<FileFilter> l = new java.util.ArrayList<>();
		for (FileFilter ff : getChoosableFileFilters())
			if (ff != d_allSupported && ff != getAcceptAllFileFilter())
				l.add(ff);
		return l;
	}
}
