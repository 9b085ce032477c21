/* Stand-in for thunderheadeng.scene3d.nativebuffered.View (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

/** A scene seen on a render surface. When the surface is an AWT component, a resize lays it out again. */
public class View {
	private final IRenderSurface d_surface;
	private final Scene d_scene;

	public View(IRenderSurface surface, Scene scene) {
		d_surface = surface;
		d_scene = scene;
		if (surface instanceof Component) {
			((Component)surface).addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					d_surface.updateLayout();
				}
			});
		}
	}

	/**
	 * Screen to world: x and y are pixels of the surface from its lower left corner (OpenGL window
	 * coordinates, y up), z the depth from 0 (near clip plane) to 1 (far clip plane).
	 */
	public Point3d screenToWorld(Point3d screen) {
		Camera cam = d_scene.getCamera();
		if (cam == null)
			throw new IllegalStateException("the scene has no camera");
		double w = Math.max(d_surface.getWidth(), 1);
		double h = Math.max(d_surface.getHeight(), 1);
		Matrix4d inv = cam.getMatrix(0);
		inv.invert();
		Point4d p = new Point4d(2d * screen.x / w - 1d, 2d * screen.y / h - 1d, 2d * screen.z - 1d, 1d);
		inv.transform(p);
		return new Point3d(p.x / p.w, p.y / p.w, p.z / p.w);
	}
}
