/* Stand-in for thunderheadeng.scene3d.nativebuffered.Camera (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * A camera at an eye point looking at a target, with clip distances along the view direction and the
 * width/height ratio of its viewport. Matrices are row-major and act on column vectors (javax.vecmath).
 */
public abstract class Camera {
	protected final Point3d d_eye;
	protected final Point3d d_target;
	protected final Vector3d d_up;
	protected double d_near, d_far;
	protected double d_aspect = 1d;

	protected Camera(Point3d eye, Point3d target, Vector3d up, double near, double far) {
		d_eye = new Point3d(eye);
		d_target = new Point3d(target);
		d_up = new Vector3d(up);
		d_near = near;
		d_far = far;
	}

	/** Fits the camera to the bounds for a viewport of w x h pixels. */
	public abstract void reset(AABox bounds, int w, int h);

	/** The view-to-clip matrix (OpenGL conventions: looking down -z, clip cube -1..1). */
	protected abstract Matrix4d getProjection();

	public synchronized void setClip(double near, double far) {
		d_near = near;
		d_far = far;
	}

	synchronized void setAspect(double aspect) {
		d_aspect = aspect;
	}

	/**
	 * The world-to-clip matrix (projection times view) of view index 0, the only one (no stereo).
	 */
	public synchronized Matrix4d getMatrix(int index) {
		if (index != 0)
			throw new IllegalArgumentException("no view " + index);
		Vector3d[] b = basis();
		Matrix4d view = new Matrix4d();
		setRow(view, 0, b[0], -dot(b[0], d_eye));
		setRow(view, 1, b[1], -dot(b[1], d_eye));
		Vector3d back = new Vector3d(b[2]);
		back.negate();
		setRow(view, 2, back, -dot(back, d_eye));
		view.setRow(3, 0d, 0d, 0d, 1d);
		Matrix4d m = getProjection();
		m.mul(view);
		return m;
	}

	/** Unit right, up and forward (eye to target) vectors. */
	protected Vector3d[] basis() {
		Vector3d f = new Vector3d();
		f.sub(d_target, d_eye);
		if (f.lengthSquared() == 0d)
			f.set(0d, 0d, -1d);
		f.normalize();
		Vector3d s = new Vector3d();
		s.cross(f, d_up);
		if (s.lengthSquared() < 1e-24) {
			//up along the view direction: take any perpendicular
			s.cross(f, Math.abs(f.x) < 0.9d ? new Vector3d(1d, 0d, 0d) : new Vector3d(0d, 1d, 0d));
		}
		s.normalize();
		Vector3d u = new Vector3d();
		u.cross(s, f);
		return new Vector3d[] {s, u, f};
	}

	private static double dot(Vector3d v, Point3d p) {
		return v.x * p.x + v.y * p.y + v.z * p.z;
	}

	private static void setRow(Matrix4d m, int row, Vector3d v, double w) {
		m.setRow(row, v.x, v.y, v.z, w);
	}
}
