/* Stand-in for thunderheadeng.geometry.Inter2D (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** 2D distance and intersection tests. Lines are o + t d; segments run a (t=0) - b (t=1). */
public final class Inter2D {
	private Inter2D() {
	}

	/** Squared distance from p to the line o + t d (to o when d is zero). */
	public static double distSqToNearestPtOnLine(double ox, double oy, double dx, double dy, double px, double py) {
		double t = nearestTOnLine(ox, oy, dx, dy, px, py);
		double x = ox + t * dx - px, y = oy + t * dy - py;
		return x * x + y * y;
	}

	/** Squared distance from p to the segment a - b. */
	public static double distSqToNearestPtOnLineSeg(double ax, double ay, double bx, double by, double px, double py) {
		double t = nearestTOnLineSeg(px, py, ax, ay, bx, by);
		double x = ax + t * (bx - ax) - px, y = ay + t * (by - ay) - py;
		return x * x + y * y;
	}

	/** The t in [0,1] of the point of the segment a - b nearest p. */
	public static double nearestTOnLineSeg(double px, double py, double ax, double ay, double bx, double by) {
		return Util.clampT(nearestTOnLine(ax, ay, bx - ax, by - ay, px, py), 0.0, 1.0);
	}

	/** The t (not clamped) of the point of the line o + t d nearest p; 0 when d is zero. */
	public static double nearestTOnLine(double ox, double oy, double dx, double dy, double px, double py) {
		double dd = dx * dx + dy * dy;
		if (dd == 0)
			return 0.0;
		return ((px - ox) * dx + (py - oy) * dy) / dd;
	}

	public static double nearestTOnLine(Point2d o, Vector2d d, Point2d p) {
		return nearestTOnLine(o.x, o.y, d.x, d.y, p.x, p.y);
	}

	/**
	 * Intersects the lines p + t0 d and q + t1 e, putting t0, t1 in t. False (t unchanged) when
	 * |d x e| <= eps, i.e. the lines are parallel.
	 */
	public static boolean isectLineLine(double px, double py, double dx, double dy,
			double qx, double qy, double ex, double ey, double eps, double[] t) {
		double den = Util2D.cross(dx, dy, ex, ey);
		if (Math.abs(den) <= eps || Double.isNaN(den))
			return false;
		double wx = qx - px, wy = qy - py;
		t[0] = Util2D.cross(wx, wy, ex, ey) / den;
		t[1] = Util2D.cross(wx, wy, dx, dy) / den;
		return true;
	}

	/** As the other isectLineLine; returns {t0, t1}, or null when parallel. */
	public static double[] isectLineLine(Point2d p, Vector2d d, Point2d q, Vector2d e, double eps) {
		double[] t = new double[2];
		return isectLineLine(p.x, p.y, d.x, d.y, q.x, q.y, e.x, e.y, eps, t) ? t : null;
	}

	/**
	 * A point shared by the segments a0 - a1 and b0 - b1 (within distance eps), or null when they
	 * are apart. Overlapping collinear segments give a point of the overlap.
	 */
	public static Point2d isectLinesegLineseg(Point2d a0, Point2d a1, Point2d b0, Point2d b1, double eps) {
		double dx = a1.x - a0.x, dy = a1.y - a0.y;
		double ex = b1.x - b0.x, ey = b1.y - b0.y;
		double[] t = new double[2];
		double dl = Math.sqrt(dx * dx + dy * dy), el = Math.sqrt(ex * ex + ey * ey);
		if (dl > 0 && el > 0 && isectLineLine(a0.x, a0.y, dx, dy, b0.x, b0.y, ex, ey, eps * Math.max(dl, el), t)) {
			if (t[0] >= -eps / dl && t[0] <= 1 + eps / dl && t[1] >= -eps / el && t[1] <= 1 + eps / el)
				return Util2D.linePoint(a0, a1, Util.clampT(t[0], 0.0, 1.0));
			return null;
		}
		// Parallel or degenerate: some end point lies on the other segment, if they touch.
		double epsSq = eps * eps;
		if (distSqToNearestPtOnLineSeg(b0.x, b0.y, b1.x, b1.y, a0.x, a0.y) <= epsSq)
			return new Point2d(a0);
		if (distSqToNearestPtOnLineSeg(b0.x, b0.y, b1.x, b1.y, a1.x, a1.y) <= epsSq)
			return new Point2d(a1);
		if (distSqToNearestPtOnLineSeg(a0.x, a0.y, a1.x, a1.y, b0.x, b0.y) <= epsSq)
			return new Point2d(b0);
		if (distSqToNearestPtOnLineSeg(a0.x, a0.y, a1.x, a1.y, b1.x, b1.y) <= epsSq)
			return new Point2d(b1);
		return null;
	}

	/**
	 * The t values {t0 <= t1} where the line o + t d crosses the circle (centre c, radius r), or
	 * null when it misses. A line within eps of touching gives t0 == t1.
	 */
	public static double[] lineCircleIsect(double ox, double oy, double dx, double dy,
			double cx, double cy, double r, double eps) {
		double a = dx * dx + dy * dy;
		if (a == 0)
			return null;
		double wx = ox - cx, wy = oy - cy;
		double b = dx * wx + dy * wy;
		double c = wx * wx + wy * wy - r * r;
		return Inter3D.solveUnitQuadratic(a, b, c, r, eps);
	}
}
