/* Stand-in for thunderheadeng.scene3d.nativebuffered.BasicRenderer (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

/** Renders a scene into the viewport its layout gives it: here it fits the scene's camera to that viewport's shape. */
public class BasicRenderer {
	private final Scene d_scene;

	public BasicRenderer(Scene scene) {
		d_scene = scene;
	}

	void setViewport(Viewport vp) {
		Camera c = d_scene.getCamera();
		if (c != null && vp.w() > 0 && vp.h() > 0)
			c.setAspect((double)vp.w() / vp.h());
	}
}
