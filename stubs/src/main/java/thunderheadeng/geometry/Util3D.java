/* Stand-in for thunderheadeng.geometry.Util3D (the maker's library is not available): written from the callers in inferno.*;
   the vector arithmetic is handed on to the project's own inferno.geom.Inter. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import inferno.geom.Inter;

/** 3D vector helpers. All return new objects except {@link #safeNormalize}. */
public final class Util3D {
	/** A shared zero vector (callers must not change it). */
	public static final Vector3d VEC_ZERO = new Vector3d(0, 0, 0);

	private Util3D() {
	}

	/** b - a. */
	public static Vector3d vector(Tuple3d a, Tuple3d b) {
		return Inter.vector(a, b);
	}

	/** b - a, normalized (zero stays zero). */
	public static Vector3d vectorN(Tuple3d a, Tuple3d b) {
		return normalizeZeroSafe(Inter.vector(a, b));
	}

	public static Point3d add(Point3d p, Tuple3d v) {
		return Inter.add(p, v);
	}

	public static Vector3d add(Vector3d u, Tuple3d v) {
		return Inter.add(u, v);
	}

	public static Point3d sub(Point3d p, Tuple3d v) {
		return Inter.sub(p, v);
	}

	public static Vector3d sub(Vector3d u, Tuple3d v) {
		return Inter.sub(u, v);
	}

	public static Vector3d scale(Vector3d v, double f) {
		return Inter.scale(v, f);
	}

	public static Vector3d cross(Vector3d u, Vector3d v) {
		return Inter.cross(u, v);
	}

	public static Vector3d negate(Vector3d v) {
		return Inter.negate(v);
	}

	/** A unit copy of v (a zero vector stays zero). */
	public static Vector3d normalize(Vector3d v) {
		return normalizeZeroSafe(new Vector3d(v));
	}

	private static Vector3d normalizeZeroSafe(Vector3d v) {
		double len = v.length();
		if (len > 0)
			v.scale(1.0 / len);
		return v;
	}

	/**
	 * Normalizes v in place and returns its old length; a vector not longer than eps is set
	 * to zero and 0 is returned.
	 */
	public static double safeNormalize(Vector3d v, double eps) {
		double len = v.length();
		if (len <= eps || Double.isNaN(len)) {
			v.set(0, 0, 0);
			return 0.0;
		}
		v.scale(1.0 / len);
		return len;
	}

	/** o + t d. */
	public static Point3d linePoint(Point3d o, Vector3d d, double t) {
		return Inter.linePoint(o, d, t);
	}

	/** The point at t of the segment a (t=0) - b (t=1); t is not clamped. */
	public static Point3d linesegPoint(Point3d a, Point3d b, double t) {
		double s = 1 - t;
		return new Point3d(s * a.x + t * b.x, s * a.y + t * b.y, s * a.z + t * b.z);
	}

	public static Point3d getMidPoint(Point3d a, Point3d b) {
		return new Point3d(0.5 * (a.x + b.x), 0.5 * (a.y + b.y), 0.5 * (a.z + b.z));
	}

	/** The t of the point of the line o + t d nearest p (not clamped; 0 when d is zero). */
	public static double tOnLine(Point3d o, Vector3d d, Point3d p) {
		if (d.lengthSquared() == 0)
			return 0.0;
		return Inter.nearTOnLine(p, o, d);
	}

	/** The t in [0,1] of the point of the segment a - b nearest p. */
	public static double tOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return Util.clampT(tOnLine(a, Inter.vector(a, b), p), 0.0, 1.0);
	}

	/**
	 * The signed angle in (-pi, pi] that turns a onto b about axis (right hand rule), measured
	 * in the plane normal to axis.
	 */
	public static double angle(Vector3d a, Vector3d b, Vector3d axis) {
		Vector3d n = normalize(axis);
		if (n.lengthSquared() == 0)
			return a.angle(b);
		Vector3d pa = Inter.sub(a, Inter.scale(n, a.dot(n)));
		Vector3d pb = Inter.sub(b, Inter.scale(n, b.dot(n)));
		double ang = Math.atan2(n.dot(Inter.cross(pa, pb)), pa.dot(pb));
		return ang == -Math.PI ? Math.PI : ang;
	}

	/** As {@link #angle(Vector3d, Vector3d, Vector3d)}, in [0, 2 pi). */
	public static double angle0To2PI(Vector3d a, Vector3d b, Vector3d axis) {
		double ang = angle(a, b, axis);
		if (ang < 0)
			ang += 2 * Math.PI;
		return ang >= 2 * Math.PI ? 0.0 : ang;
	}

	/** m applied to a copy of the point. */
	public static Point3d xform(Matrix4d m, Point3d p) {
		return Inter.transform(m, p);
	}

	/** m applied to a copy of the vector (no translation). */
	public static Vector3d xform(Matrix4d m, Vector3d v) {
		return Inter.transform(m, v);
	}
}
