/* Stand-in for thunderheadeng.scene3d.nativebuffered.Viewport (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

/** A rectangle of a render surface, in pixels. */
public class Viewport {
	private final int d_x, d_y, d_w, d_h;

	public Viewport(int x, int y, int w, int h) {
		d_x = x;
		d_y = y;
		d_w = w;
		d_h = h;
	}

	public int x() {
		return d_x;
	}

	public int y() {
		return d_y;
	}

	public int w() {
		return d_w;
	}

	public int h() {
		return d_h;
	}
}
