/* Stand-in for thunderheadeng.scene3d.nativebuffered.OrthoCamera (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/** A parallel-projection camera showing a world height of d_height across its viewport. */
public class OrthoCamera extends Camera {
	private double d_height;

	public OrthoCamera(Point3d eye, Point3d target, Vector3d up, double near, double far, double height) {
		super(eye, target, up, near, far);
		d_height = height;
	}

	/**
	 * Keeps the view direction, aims at the centre of the bounds, puts the eye in front of them and
	 * sets the height so the whole box shows (5% margin) in a w x h viewport. Invalid bounds leave
	 * the camera where it is; bounds with no extent across the view keep the height.
	 */
	@Override
	public synchronized void reset(AABox bounds, int w, int h) {
		if (w > 0 && h > 0)
			d_aspect = (double)w / h;
		if (bounds == null || !bounds.isValid())
			return;
		Point3d min = bounds.getMin(), max = bounds.getMax();
		Point3d c = new Point3d();
		c.interpolate(min, max, 0.5d);
		Vector3d[] b = basis();
		double halfW = 0d, halfH = 0d;
		for (int i = 0; i < 8; i++) {
			Vector3d d = new Vector3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
			d.sub(c);
			halfW = Math.max(halfW, Math.abs(d.dot(b[0])));
			halfH = Math.max(halfH, Math.abs(d.dot(b[1])));
		}
		double height = 2d * Math.max(halfH, halfW / d_aspect) * 1.05d;
		if (height > 0d)
			d_height = height;
		double dist = min.distance(max) + 2d * Math.max(d_near, 0d);
		d_target.set(c);
		d_eye.scaleAdd(-dist, b[2], c);
	}

	@Override
	protected Matrix4d getProjection() {
		double w = d_height * d_aspect;
		Matrix4d m = new Matrix4d();
		m.m00 = 2d / w;
		m.m11 = 2d / d_height;
		m.m22 = -2d / (d_far - d_near);
		m.m23 = -(d_far + d_near) / (d_far - d_near);
		m.m33 = 1d;
		return m;
	}
}
