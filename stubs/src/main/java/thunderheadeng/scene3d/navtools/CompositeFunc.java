/* Stand-in for thunderheadeng.scene3d.navtools.CompositeFunc (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/** Several functions in one tool: every event goes to each part in order; the first part gives the cursor. */
public class CompositeFunc extends AToolFunction<CursorTool> {
	private final List<AToolFunction<CursorTool>> d_parts;

	@SafeVarargs
	public CompositeFunc(AToolFunction<CursorTool>... parts) {
		d_parts = new ArrayList<>();
		for (AToolFunction<CursorTool> f : parts)
			d_parts.add(f);
	}

	@Override
	public Cursor getCursor(CursorTool tool) {
		return d_parts.isEmpty() ? null : d_parts.get(0).getCursor(tool);
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
		for (AToolFunction<CursorTool> f : d_parts)
			f.mousePressed(tool, e);
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		for (AToolFunction<CursorTool> f : d_parts)
			f.mouseReleased(tool, e);
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e) {
		for (AToolFunction<CursorTool> f : d_parts)
			f.mouseDragged(tool, e);
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e) {
		for (AToolFunction<CursorTool> f : d_parts)
			f.mouseMoved(tool, e);
	}
}
