/* Stand-in for thunderheadeng.scene3d.navtools.ZoomFunc (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.navtools;

/** Zooms the camera in the maker's library; here it does nothing and the view stays as fitted. */
public class ZoomFunc extends AToolFunction<CursorTool> {
	public ZoomFunc() {
	}
}
