/* Stand-in for thunderheadeng.scene3d.navtools.ISelectionLogic (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;

/** What a selection does; points are component pixels (AWT, y down). */
public interface ISelectionLogic {
	void selectMultiple(CursorTool tool, MouseEvent e, Point2d start, Point2d end, GeomPicker picker);

	void selectSingle(CursorTool tool, MouseEvent e, Point2d sp, GeomPicker picker);
}
