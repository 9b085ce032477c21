/* Stand-in for thunderheadeng.gui.colorscheme.ColorMgr (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui.colorscheme;

/** Holds the colour scheme in use. */
public class ColorMgr {
	private ColorScheme d_current;

	public ColorMgr() {
	}

	public void setCurrentColorScheme(ColorScheme scheme) {
		d_current = scheme;
	}
}
