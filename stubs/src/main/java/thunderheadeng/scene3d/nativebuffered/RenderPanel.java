/* Stand-in for thunderheadeng.scene3d.nativebuffered.RenderPanel (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

/** A rectangle of the render surface whose layout places renderers in it. */
public class RenderPanel {
	private OverlayLayout d_layout;
	private Viewport d_vp;

	public RenderPanel() {
	}

	public void setLayoutManager(OverlayLayout layout) {
		d_layout = layout;
	}

	public void setViewport(int x, int y, int w, int h) {
		d_vp = new Viewport(x, y, w, h);
	}

	/** Gives the layout's renderers the panel's viewport (nothing before a viewport is set). */
	public void layoutComponents() {
		if (d_layout != null && d_vp != null)
			d_layout.layout(d_vp);
	}
}
