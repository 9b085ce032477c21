/* Stand-in for thunderheadeng.scene3d.navtools.IToolController (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.GeomPicker;

/** What tools work with (inferno.vis.GLView implements it). */
public interface IToolController {
	ModelScene[] getToolScenes();

	/** Snaps points to geometry; null for none. */
	GeomPicker getSnapper();

	ColorMgr getColors();

	/** The component tools draw on. */
	Component getRenderComp();

	/** Null for none. */
	guiStatusMessage getStatusMessage();

	Unit[] getLengthUnits();
}
