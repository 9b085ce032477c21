/* Stand-in for thunderheadeng.gui.guiFrame (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui;

import javax.swing.JFrame;

/** A plain Swing frame (inferno.vis.GLWindow extends it). */
@SuppressWarnings("serial")
public class guiFrame extends JFrame {
	public guiFrame(String title) {
		super(title);
	}
}
