/* Stand-in for thunderheadeng.scene3d.nativebuffered.Scene (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

/** What is viewed; here only its camera (the objects are drawn by inferno.vis.GLView itself). */
public class Scene {
	private Camera d_camera;

	public Scene() {
	}

	public void setCamera(Camera camera) {
		d_camera = camera;
	}

	Camera getCamera() {
		return d_camera;
	}
}
