/* Stand-in for thunderheadeng.geometry.Util2D (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** 2D vector helpers. All return new objects except {@link #safeNormalize}. */
public final class Util2D {
	private Util2D() {
	}

	/** The z of a x b. */
	public static double cross(Vector2d a, Vector2d b) {
		return cross(a.x, a.y, b.x, b.y);
	}

	public static double cross(double ax, double ay, double bx, double by) {
		return ax * by - ay * bx;
	}

	/** b - a. */
	public static Vector2d vector(Point2d a, Point2d b) {
		return new Vector2d(b.x - a.x, b.y - a.y);
	}

	/** b - a, normalized (zero stays zero). */
	public static Vector2d vectorN(Point2d a, Point2d b) {
		Vector2d v = vector(a, b);
		double len = v.length();
		if (len > 0)
			v.scale(1.0 / len);
		return v;
	}

	/** The point at t of a (t=0) - b (t=1), not clamped. */
	public static Point2d linePoint(Point2d a, Point2d b, double t) {
		double s = 1 - t;
		return new Point2d(s * a.x + t * b.x, s * a.y + t * b.y);
	}

	/** o + t d. */
	public static Point2d linePoint(Point2d o, Vector2d d, double t) {
		return new Point2d(o.x + t * d.x, o.y + t * d.y);
	}

	/** Normalizes v in place and returns its old length; not longer than eps: set to zero, returns 0. */
	public static double safeNormalize(Vector2d v, double eps) {
		double len = v.length();
		if (len <= eps || Double.isNaN(len)) {
			v.set(0, 0);
			return 0.0;
		}
		v.scale(1.0 / len);
		return len;
	}

	/** A unit vector in a direction drawn uniformly from rnd. */
	public static Vector2d newRandomVec2D(Random rnd) {
		double a = 2 * Math.PI * rnd.nextDouble();
		return new Vector2d(Math.cos(a), Math.sin(a));
	}

	/** Signed area of a simple polygon (positive when counter-clockwise); 0 for fewer than 3 points. */
	public static double simplePolygonArea(Point2d[] pts) {
		int n = pts.length;
		if (n < 3)
			return 0.0;
		double sum = 0;
		Point2d o = pts[0];
		for (int i = 1; i + 1 < n; i++)
			sum += cross(pts[i].x - o.x, pts[i].y - o.y, pts[i + 1].x - o.x, pts[i + 1].y - o.y);
		return 0.5 * sum;
	}

	/**
	 * Barycentric weights {wa, wb, wc} of p in the triangle a, b, c (they sum to 1; negative outside).
	 * A degenerate triangle gives all weight to the corner nearest p.
	 */
	public static double[] getInterpolateParams(Point2d a, Point2d b, Point2d c, Point2d p) {
		double area = cross(b.x - a.x, b.y - a.y, c.x - a.x, c.y - a.y);
		if (area == 0) {
			double da = p.distanceSquared(a), db = p.distanceSquared(b), dc = p.distanceSquared(c);
			if (da <= db && da <= dc)
				return new double[] { 1, 0, 0 };
			return db <= dc ? new double[] { 0, 1, 0 } : new double[] { 0, 0, 1 };
		}
		double wa = cross(b.x - p.x, b.y - p.y, c.x - p.x, c.y - p.y) / area;
		double wb = cross(c.x - p.x, c.y - p.y, a.x - p.x, a.y - p.y) / area;
		return new double[] { wa, wb, 1 - wa - wb };
	}

	/** va wa + vb wb + vc wc for weights from {@link #getInterpolateParams}. */
	public static double interpolate(double va, double vb, double vc, double[] params) {
		return va * params[0] + vb * params[1] + vc * params[2];
	}
}
