/* Stand-in for thunderheadeng.scene3d.navtools.SelectionFunc (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;

/**
 * Selection with the left button: a click (moved at most 3 pixels) is a single selection,
 * a drag selects between the press and release points.
 */
public class SelectionFunc extends AToolFunction<CursorTool> {
	private static final double CLICK_SLOP = 3d;

	private final GeomPicker d_picker;
	private final ISelectionLogic d_logic;
	private Point2d d_start;

	public SelectionFunc(GeomPicker picker, ISelectionLogic logic) {
		d_picker = picker;
		d_logic = logic;
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1)
			d_start = new Point2d(e.getX(), e.getY());
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1 || d_start == null)
			return;
		Point2d end = new Point2d(e.getX(), e.getY());
		if (d_start.distance(end) <= CLICK_SLOP)
			d_logic.selectSingle(tool, e, d_start, d_picker);
		else
			d_logic.selectMultiple(tool, e, d_start, end, d_picker);
		d_start = null;
	}
}
