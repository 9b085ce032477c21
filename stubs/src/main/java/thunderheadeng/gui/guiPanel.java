/* Stand-in for thunderheadeng.gui.guiPanel (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** A plain Swing panel. */
@SuppressWarnings("serial")
public class guiPanel extends JPanel {
	public guiPanel(LayoutManager layout) {
		super(layout);
	}
}
