/* Stand-in for thunderheadeng.scene3d.picking.GeomPicker (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.picking;

import thunderheadeng.scene3d.nativebuffered.View;

/** Picks the geometry of a pick root as seen in a view; handed to the selection logic. */
public class GeomPicker {
	private final IPickRoot d_root;
	private final View d_view;

	public GeomPicker(IPickRoot root, View view) {
		d_root = root;
		d_view = view;
	}
}
