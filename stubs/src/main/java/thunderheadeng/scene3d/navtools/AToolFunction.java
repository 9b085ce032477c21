/* Stand-in for thunderheadeng.scene3d.navtools.AToolFunction (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

/** What a tool does with the mouse; T is the tool handed to each call. Every event is ignored unless overridden. */
public abstract class AToolFunction<T> {
	/** The cursor shown while the tool is current; null for the component's default. */
	public Cursor getCursor(T tool) {
		return null;
	}

	public void mousePressed(T tool, MouseEvent e) {
	}

	public void mouseReleased(T tool, MouseEvent e) {
	}

	public void mouseDragged(T tool, MouseEvent e) {
	}

	public void mouseMoved(T tool, MouseEvent e) {
	}
}
