/* Stand-in for thunderheadeng.scene3d.SceneColors (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d;

/** Colour keys of the scene's tools (for thunderheadeng.gui.colorscheme.ColorScheme). */
public class SceneColors {
	public static final String TOOL_COLOR = "scene3d.tool";
	public static final String SNAP_POINT_COLOR = "scene3d.snapPoint";
	public static final String TOOL_GUIDES_COLOR = "scene3d.toolGuides";

	private SceneColors() {
	}
}
