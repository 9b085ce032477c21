/* Stand-in for thunderheadeng.gui.guiLabel (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui;

import javax.swing.JLabel;

/** A plain Swing label. */
@SuppressWarnings("serial")
public class guiLabel extends JLabel {
	public guiLabel(String text) {
		super(text);
	}
}
