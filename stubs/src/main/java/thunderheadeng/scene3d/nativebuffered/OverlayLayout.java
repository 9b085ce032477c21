/* Stand-in for thunderheadeng.scene3d.nativebuffered.OverlayLayout (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

/** Lays renderers on top of one another: each gets the whole panel. */
public class OverlayLayout {
	private final List<BasicRenderer> d_renderers = new ArrayList<>();

	public OverlayLayout() {
	}

	public void add(BasicRenderer r) {
		d_renderers.add(r);
	}

	void layout(Viewport vp) {
		for (BasicRenderer r : d_renderers)
			r.setViewport(vp);
	}
}
