/* Stand-in for thunderheadeng.geometry.Inter3D (the maker's library is not available): written from the callers in inferno.*
   and the JUnit tests in inferno.geom.Inter; line-line proximity is handed on to inferno.geom.Inter. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import inferno.geom.Inter;

/** 3D distance and intersection tests. Lines are o + t d; segments run a (t=0) - b (t=1). */
public final class Inter3D {
	private Inter3D() {
	}

	/** Squared distance from p to the segment a - b. */
	public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return p.distanceSquared(nearestPointOnLineSeg(a, b, p));
	}

	/** The point of the segment a - b nearest p (a new object). */
	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return Util3D.linesegPoint(a, b, nearestTOnLineSeg(a, b, p));
	}

	/** The t in [0,1] of the point of the segment a - b nearest p (0 when a == b). */
	public static double nearestTOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return Util3D.tOnLineSeg(a, b, p);
	}

	/**
	 * The t values {tp, tq} of the nearest points of the lines p + tp dp and q + tq dq, or null
	 * when they are parallel within eps.
	 */
	public static double[] lineLineProximityT(Point3d p, Vector3d dp, Point3d q, Vector3d dq, double eps) {
		double[] t = new double[2];
		return Inter.lineLineProximity(p, dp, q, dq, t, eps) ? t : null;
	}

	/** Where the line o + t d meets the plane z = const, into out; false when |d.z| <= eps. */
	public static boolean lineZPlaneIntersection(Point3d out, Point3d o, Vector3d d, double z, double eps) {
		if (Math.abs(d.z) <= eps || Double.isNaN(d.z))
			return false;
		double t = (z - o.z) / d.z;
		out.set(o.x + t * d.x, o.y + t * d.y, z);
		return true;
	}

	/**
	 * True when p (taken to lie in the polygon's plane) is inside the planar polygon or within
	 * eps of its boundary. The test is done in the coordinate plane the polygon faces most.
	 */
	public static boolean pointInPoly(double eps, Point3d p, Point3d... poly) {
		int n = poly.length;
		if (n == 0)
			return false;
		// Newell normal: pick the two axes to keep.
		double nx = 0, ny = 0, nz = 0;
		for (int i = 0; i < n; i++) {
			Point3d u = poly[i], v = poly[(i + 1) % n];
			nx += (u.y - v.y) * (u.z + v.z);
			ny += (u.z - v.z) * (u.x + v.x);
			nz += (u.x - v.x) * (u.y + v.y);
		}
		double ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
		int drop = (az >= ax && az >= ay) ? 2 : (ay >= ax ? 1 : 0);
		double px = coord(p, drop, 0), py = coord(p, drop, 1);
		double epsSq = eps * eps;
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = coord(poly[i], drop, 0), yi = coord(poly[i], drop, 1);
			double xj = coord(poly[j], drop, 0), yj = coord(poly[j], drop, 1);
			if (Inter2D.distSqToNearestPtOnLineSeg(xj, yj, xi, yi, px, py) <= epsSq)
				return true;
			if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
				inside = !inside;
		}
		return inside;
	}

	private static double coord(Point3d p, int drop, int k) {
		switch (drop) {
		case 0:
			return k == 0 ? p.y : p.z;
		case 1:
			return k == 0 ? p.z : p.x;
		default:
			return k == 0 ? p.x : p.y;
		}
	}

	/**
	 * Intersects the line o + t d with a capsule: the segment of full length len centred at c with
	 * unit axis a, swept by radius. On a hit t gets the entry and exit {t0 <= t1} and true is
	 * returned. A line whose direction is shorter than eps is not tested (false).
	 */
	public static boolean rayCapsuleIsect(double ox, double oy, double oz, double dx, double dy, double dz,
			double cx, double cy, double cz, double ax, double ay, double az, double len, double radius,
			double[] t, double eps) {
		Vector3d d = new Vector3d(dx, dy, dz);
		if (d.lengthSquared() <= eps * eps)
			return false;
		Point3d o = new Point3d(ox, oy, oz);
		Vector3d axis = new Vector3d(ax, ay, az);
		double h = 0.5 * len;
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;

		// The cylinder part, |axial offset| <= h.
		Vector3d w = new Vector3d(ox - cx, oy - cy, oz - cz);
		double wa = w.dot(axis), da = d.dot(axis);
		Vector3d wp = Util3D.sub(w, Util3D.scale(axis, wa));
		Vector3d dp = Util3D.sub(d, Util3D.scale(axis, da));
		double[] cyl;
		double a = dp.lengthSquared();
		if (a <= eps * eps) {
			cyl = wp.lengthSquared() <= radius * radius
					? new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY } : null;
		} else {
			cyl = solveUnitQuadratic(a, dp.dot(wp), wp.lengthSquared() - radius * radius, radius, eps);
		}
		if (cyl != null) {
			double s0, s1;
			if (Math.abs(da) <= eps) {
				s0 = Math.abs(wa) <= h ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
				s1 = Math.abs(wa) <= h ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
			} else {
				double u0 = (-h - wa) / da, u1 = (h - wa) / da;
				s0 = Math.min(u0, u1);
				s1 = Math.max(u0, u1);
			}
			double e0 = Math.max(cyl[0], s0), e1 = Math.min(cyl[1], s1);
			if (e0 <= e1) {
				lo = e0;
				hi = e1;
			}
		}

		// The two end balls.
		for (int k = -1; k <= 1; k += 2) {
			Point3d end = new Point3d(cx + k * h * ax, cy + k * h * ay, cz + k * h * az);
			double[] s = raySphereIsectT(o, d, end, radius * radius, eps);
			if (s != null) {
				lo = Math.min(lo, s[0]);
				hi = Math.max(hi, s[1]);
			}
		}
		if (lo > hi)
			return false;
		t[0] = lo;
		t[1] = hi;
		return true;
	}

	/**
	 * When a ball (centre p1, radius r1) moving by v1 per unit t touches a still ball (p2, r2):
	 * {first contact, last contact}, either may be negative; null when it never does or v1 is zero.
	 */
	public static double[] movingSphereSphereIsect(Point3d p1, double r1, Vector3d v1, Point3d p2, double r2, double eps) {
		double r = r1 + r2;
		return raySphereIsectT(p1, v1, p2, r * r, eps);
	}

	/**
	 * The t values {t0 <= t1} where the line o + t d crosses the sphere (centre c, squared radius
	 * rSq), or null when it misses; a line within eps of touching gives t0 == t1.
	 */
	public static double[] raySphereIsectT(Point3d o, Vector3d d, Point3d c, double rSq, double eps) {
		double a = d.lengthSquared();
		if (a == 0)
			return null;
		double wx = o.x - c.x, wy = o.y - c.y, wz = o.z - c.z;
		double b = d.x * wx + d.y * wy + d.z * wz;
		double cc = wx * wx + wy * wy + wz * wz - rSq;
		return solveUnitQuadratic(a, b, cc, Math.sqrt(Math.max(rSq, 0)), eps);
	}

	/**
	 * Roots {t0 <= t1} of a t^2 + 2 b t + c = 0 where the equation is |w + t d|^2 = r^2
	 * (a = d.d, b = d.w, c = w.w - r^2); when there are none but the line passes within eps of the
	 * circle or sphere, the touching t twice; else null.
	 */
	static double[] solveUnitQuadratic(double a, double b, double c, double r, double eps) {
		double disc = b * b - a * c;
		if (Double.isNaN(disc))
			return null;
		if (disc > 0) {
			double s = Math.sqrt(disc);
			return new double[] { (-b - s) / a, (-b + s) / a };
		}
		double t = -b / a;
		if (disc == 0)
			return new double[] { t, t };
		// Distance from the centre to the line, compared with the radius.
		double distSq = c + r * r - b * b / a;
		double dist = Math.sqrt(Math.max(distSq, 0));
		return dist - r <= eps ? new double[] { t, t } : null;
	}
}
