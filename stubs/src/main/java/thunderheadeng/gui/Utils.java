/* Stand-in for thunderheadeng.gui.Utils (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JToolBar;

public class Utils {
	private Utils() {
	}

	/** Makes the tool bar's items, present and added later, not take the keyboard focus. */
	public static void noToolBarFocus(JToolBar toolbar) {
		for (Component c : toolbar.getComponents())
			c.setFocusable(false);
		toolbar.addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				e.getChild().setFocusable(false);
			}
		});
	}
}
