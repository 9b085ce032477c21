/* Stand-in for thunderheadeng.gui.tool.ToolManager (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui.tool;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * Keeps a set of cursor tools for one component, one of them current. The component's mouse events
 * go to the current tool's function; each tool has a toggle button (one group) that makes it current.
 */
public class ToolManager {
	private final Component d_comp;
	private final Map<CursorTool, JToggleButton> d_buttons = new HashMap<>();
	private final ButtonGroup d_group = new ButtonGroup();
	private CursorTool d_current;

	public ToolManager(Component comp) {
		d_comp = comp;
		MouseAdapter fwd = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (d_current != null)
					d_current.getFunction().mousePressed(d_current, e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (d_current != null)
					d_current.getFunction().mouseReleased(d_current, e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (d_current != null)
					d_current.getFunction().mouseDragged(d_current, e);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				if (d_current != null)
					d_current.getFunction().mouseMoved(d_current, e);
			}
		};
		comp.addMouseListener(fwd);
		comp.addMouseMotionListener(fwd);
	}

	/** Adds a tool with its button's text, tool tip and icon (icon may be null). */
	public void addTool(CursorTool tool, String name, String tooltip, Icon icon) {
		JToggleButton btn = new JToggleButton(name, icon);
		btn.setToolTipText(tooltip);
		btn.addActionListener(e -> setCurrentTool(tool));
		d_group.add(btn);
		d_buttons.put(tool, btn);
	}

	public void setCurrentTool(CursorTool tool) {
		d_current = tool;
		JToggleButton btn = d_buttons.get(tool);
		if (btn != null)
			btn.setSelected(true);
		d_comp.setCursor(tool == null ? null : tool.getFunction().getCursor(tool));
	}

	/** The button of an added tool, null for other tools. */
	public JToggleButton getToolbarButton(CursorTool tool) {
		return d_buttons.get(tool);
	}
}
