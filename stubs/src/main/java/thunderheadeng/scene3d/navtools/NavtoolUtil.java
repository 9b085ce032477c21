/* Stand-in for thunderheadeng.scene3d.navtools.NavtoolUtil (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.navtools;

public class NavtoolUtil {
	private NavtoolUtil() {
	}

	/** One tool that selects, orbits, zooms and pans (each part picks its own mouse buttons). */
	public static CompositeFunc newCompositeNav3DTool(OrbitFunc orbit, ZoomFunc zoom, DragFunc pan, SelectionFunc select) {
		return new CompositeFunc(select, orbit, zoom, pan);
	}
}
