package inferno.geom;

import inferno.data2.Occupant;
import inferno.sim.OccAgent;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class Inter {

	public static final double DBL_EPSILON = 1E-9;
	public static final double DBL_POINT_EPSILON = 1E-6;


	public static double dist(Point3d a, Point3d b) {
		return a.distance(b);
	}

	public static boolean radius(Point3d center, double radius, Point3d point) {
		return dist(center, point) <= radius;
	}

	/**
	 * Checks if the two spheres intersect.
	 */
	public static boolean spheresIsect(final Point3d a, double aRadius,
			final Point3d b, double bRadius) {
		// Strict < means touching spheres do not count. Comparing squares avoids a sqrt.
		double radiusSum = aRadius + bRadius;
		return a.distanceSquared(b) < radiusSum * radiusSum;
	}

	/**
	 * Intersects the line through l1 and l2 with the plane through p1, p2 and p3.
	 * Returns (t, u, v) such that t(l1 - l2) + u(p2 - p1) + v(p3 - p1) = l1 - p1.
	 */
	public static Point3d linePlane(Point3d l1, Point3d l2,
			Point3d p1, Point3d p2, Point3d p3) {
		// The columns are the line direction l1 − l2 and two triangle edges. In the result, x is
		// t, giving the point l1 + t(l2 − l1). y and z weigh p2 − p1 and p3 − p1; inTri reads them
		// as barycentric coordinates.
		Matrix3d m = new Matrix3d(
				l1.x-l2.x, p2.x-p1.x, p3.x-p1.x,
				l1.y-l2.y, p2.y-p1.y, p3.y-p1.y,
				l1.z-l2.z, p2.z-p1.z, p3.z-p1.z);

		// A line parallel to the plane or a degenerate triangle makes the matrix singular, and
		// vecmath's invert then throws SingularMatrixException.
		m.invert();
		Point3d out = new Point3d(l1.x-p1.x, l1.y-p1.y, l1.z-p1.z);
		m.transform(out);
		return out;
	}

	/**
	 * This method computes the coordinates of a point P on the given line which
	 * yields the equation P(t) = P0 + t * D
	 * where P0 = is the origin (a point on the line)
	 *       D  = the direction of the line
	 *       t  = an arbitrary parametric argument
	 * @param P The point on the line computed from the parameters.
	 * @param origin P0
	 * @param direction D
	 * @param t (t = 0.0) -> P(t) == P0
	 *          (t = 1.0) -> P(t) == P0 + D
	 */
	public static void linePoint(Point3d P, Point3d origin, Vector3d direction, double t) {
		// No clamping of t.
		P.set(origin.x+(direction.x*t), origin.y+(direction.y*t), origin.z+(direction.z*t));
	}

	/**
	 * @see #linePoint(Point3d, Point3d, Vector3d, double)
	 */
	public static Point3d linePoint(Point3d origin, Vector3d direction, double t) {
		// No clamping of t.
		return new Point3d(origin.x+(direction.x*t), origin.y+(direction.y*t), origin.z+(direction.z*t));
	}

	/**
	 *
	 * @see #linePoint(Point3d, Point3d, Vector3d, double);
	 */
	public static Point3d lineSegPoint(Point3d a, Point3d b, Vector3d ab, double t) {
		// An out-of-range t returns the endpoint object itself, so changing the result changes a
		// or b.
		if (t <= 0.0) return a;
		if (t >= 1.0) return b;
		return linePoint(a, ab, t);
	}

	public static void lineSegPoint(Point3d P, Point3d a, Point3d b, double t) {
			if (t <= 0.0) {
				P.set(a);
			} else if (t >= 1.0) {
				P.set(b);
			} else {
				linePoint(P, a, vector(a, b), t);
			}
	}

	/**
	 * Finds the point on the line where line and plane intersect at linePoint(origin, direction, t).
	 * @param origin The point on the line.
	 * @param direction The direction of the line.
	 * @param plane The plane to intersect the line with
	 * @param epsilon value to compare with zero.
	 * @return the point where the line and plane intersect.
	 */
	public static Point3d linePlane(Point3d origin, Vector3d direction, Plane3d plane, double epsilon) {
		double t = linePlaneT(origin, direction, plane, epsilon);
		// The NaN from a parallel line becomes null here.
		if (Double.isNaN(t)) return null;
		return linePoint(origin, direction, t);
	}


	/**
	 * Finds t on line where line and plane intersect at linePoint(origin, direction, t).
	 * @param origin The point on the line.
	 * @param direction The direction of the line.
	 * @param plane The plane to intersect the line with
	 * @param epsilon value to compare with zero.
	 * @return t that satisfies linePoint(origin, direction, t)
	 */
	public static double linePlaneT(Point3d origin, Vector3d direction, Plane3d plane, double epsilon) {
		return linePlaneT(origin, direction, plane.x, plane.y, plane.z, plane.w, epsilon);
	}


	public static double linePlaneT(Point3d origin, Vector3d direction, double nx, double ny, double nz, double w,
			double epsilon) {
		double denom = nx * direction.x + ny * direction.y + nz * direction.z;
		if (theUtil.eq0(denom, epsilon))  // Normal is orthogonal to vector, can't intersect
			return Double.NaN;

		// The plane is n·x + w = 0, and t solves n·(origin + t·direction) + w = 0. Example: n
		// (0,0,1), w −2, origin at 0, direction (0,0,4) give t = 0.5. t has no range limit; a
		// negative t lies behind origin.
		return -(nx * origin.x + ny * origin.y + nz * origin.z + w)/(denom);
	}



	/**
	 * Computes the minimum distance between a line segment and a line.
	 */
	public static double lineSegLineDistance(Point3d p0, Point3d p1, Point3d po, Vector3d direction, double epsilon) {
		Point3d closestPointOnSeg = new Point3d();
		Point3d closestPointOnLine = new Point3d();
		if (lineSegLineProximity(p0, p1, po, direction, closestPointOnSeg, closestPointOnLine, epsilon)) {
			return closestPointOnSeg.distance(closestPointOnLine);
		} else {
			// When parallel, p0's distance stands for every point of the segment.
			return nearDistToLine(p0, po, direction);
		}
	}


	public static double lineSegLineDistanceSq(Point3d p0, Point3d p1, Point3d po, Vector3d direction, double epsilon) {
		Point3d closestPointOnSeg = new Point3d();
		Point3d closestPointOnLine = new Point3d();
		if (lineSegLineProximity(p0, p1, po, direction, closestPointOnSeg, closestPointOnLine, epsilon)) {
			return closestPointOnSeg.distanceSquared(closestPointOnLine);
		} else {
			return nearDistToLineSq(p0, po, direction);
		}
	}

	/**
	 * Computes the closest points between the given line segment and line.
	 * Returns false if they are parallel within epsilon.
	 */
	public static boolean lineSegLineProximity(Point3d p0, Point3d p1, Point3d po, Vector3d direction,
			Point3d p0out, Point3d lineOut, double epsilon) {

		// 0.0 requests a parameter and −1.0 skips one, so a null output point costs no work.
		double[] tOut = new double[] {
				p0out != null ? 0.0 : -1.0,
				lineOut != null ? 0.0 : -1.0
			};
		if (!lineLineProximity(p0, vector(p0, p1), po, direction, tOut, epsilon)) return false;
		if (p0out != null) lineSegPoint(p0out, p0, p1, tOut[0]);
		if (lineOut != null) linePoint(lineOut, po, direction, tOut[1]);
		return true;
	}

	public static boolean lineLineProximity(Point3d po, Vector3d dp, Point3d qo, Vector3d dq,
			Point3d p0out, Point3d p1out, double epsilon) {
		double[] tOut = new double[] {
				p0out != null ? 0.0 : -1.0,
				p1out != null ? 0.0 : -1.0
			};
		if (!lineLineProximity(po, dp, qo, dq, tOut, epsilon)) return false;
		if (p0out != null) {
			linePoint(p0out, po, dp, tOut[0]);
		}
		if (p1out != null) {
			linePoint(p1out, qo, dq, tOut[1]);
		}
		return true;
	}

	/**
	 * A tOut entry holding −1.0 is left untouched; any other value asks for that line's parameter.
	 * Lines parallel within epsilon, judged on the squared cross length, return false and leave
	 * tOut as given.
	 */
	public static boolean lineLineProximity(Point3d po, Vector3d dp, Point3d qo, Vector3d dq,
			double[] tOut, double epsilon) {
		assert tOut.length >= 2;

		Vector3d planeNorm = new Vector3d();
		planeNorm.cross(dp, dq);
		if (theUtil.eq0(planeNorm.dot(planeNorm), epsilon)) return false;

		if (tOut[0] != -1.0) {
			Vector3d pnorm = new Vector3d();
			// planeNorm × dq is normal to the plane holding line q and the common perpendicular.
			// Where line p crosses that plane is its closest point to q. calcD takes the offset at
			// qo.
			pnorm.cross(planeNorm, dq);
			tOut[0] = linePlaneT(po, dp, pnorm.x, pnorm.y, pnorm.z, Plane3d.calcD(pnorm, qo), epsilon);
		}

		if (tOut[1] != -1.0) {
			Vector3d qnorm = new Vector3d();
			qnorm.cross(planeNorm, dp);
			tOut[1] = linePlaneT(qo, dq, qnorm.x, qnorm.y, qnorm.z, Plane3d.calcD(qnorm, po), epsilon);
		}

		return true;
	}

	/**
	 * Returns the closest point on the first line if the two lines pass within maxDistance of each other.
	 */
	public static Point3d lineLine(Point3d po, Vector3d dp, Point3d qo, Vector3d dq, double maxDistance, double epsilon) {
		Point3d po_ = new Point3d();
		Point3d qo_ = new Point3d();
		if (!lineLineProximity(po, dp, qo, dq, po_, qo_, epsilon)) return null;
		return po_.distance(qo_) <= maxDistance ? po_ : null;
	}

	public static boolean lineSegLineSegProximity(Point3d a0, Point3d a1, Point3d b0, Point3d b1, Point3d closestA,
			Point3d closestB, double epsilon) {
		Vector3d aDir = Inter.vector(a0, a1);
		Vector3d bDir = Inter.vector(b0, b1);
		double[] tOut = new double[] {
				closestA != null ? 0.0 : -1.0,
				closestB != null ? 0.0 : -1.0
			};

		if (!lineLineProximity(a0, aDir, b0, bDir, tOut, epsilon)) return false;
		if (closestA != null) lineSegPoint(closestA, a0, a1, tOut[0]);
		if (closestB != null) lineSegPoint(closestB, b0, b1, tOut[1]);
		return true;
	}

	public static Point3d lineSegLineSeg(Point3d a0, Point3d a1, Point3d b0, Point3d b1, double maxDistance, double epsilon) {
		Point3d pntA = new Point3d();
		Point3d pntB = new Point3d();
		if (!lineSegLineSegProximity(a0, a1, b0, b1, pntA, pntB, epsilon)) return null;
		return pntA.distance(pntB) <= maxDistance ?  new Point3d(pntA) : null;
	}

	/**
	 * Divide by zero if a or b length of point a or b is zero.
	 */
	public static Point3d copRayLineSeg(Point3d rayOrigin, Vector3d direction, Point3d a, Point3d b,
			double[] tOut, double cosineError) {
		Vector3d lineSegAB = vector(a, b);
		if (!copLineLine(rayOrigin, direction, a, lineSegAB, tOut, cosineError)) {
			// check if coplanar and colinear
			if (isOnLine(a, rayOrigin, direction, cosineError)) {
				double tA = thunderheadeng.geometry.Util3D.tOnLine(rayOrigin, direction, a);
				double tB = thunderheadeng.geometry.Util3D.tOnLine(rayOrigin, direction, b);
				// Opposite signs put a and b on both sides of the ray origin, so the ray starts on
				// the segment. If both are at or ahead of the origin, the nearer endpoint is hit
				// first. If both are behind, the result is null.
				if (tA < 0.0 && tB > 0.0 || tA > 0.0 && tB < 0.0) {
					// rayOrigin is on the segment
					tOut[0] = 0.0f;
					tOut[1] = thunderheadeng.geometry.Util3D.tOnLineSeg(a, b, rayOrigin);
					return new Point3d(rayOrigin);
				} else if (tA >= 0.0 && tB >= 0.0) {
					// could be touching an endpoint
					if (tA <= tB) {
						tOut[0] = tA;
						tOut[1] = 0.0f;
						return new Point3d(a);
					} else {
						tOut[0] = tB;
						tOut[1] = 1.0f;
						return new Point3d(b);
					}
				}
			}
			return null;
		}

		Point3d ray = linePoint(rayOrigin, direction, tOut[0]);
		Point3d lineSeg = lineSegPoint(a, b, lineSegAB, tOut[1]);
		// The segment point is returned only within cosineError of the line point. It may be a or
		// b itself rather than a copy.
		if (ray.distance(lineSeg) <= cosineError) return lineSeg;
		return null;
	}

	public static Point3d copLineSegLineSeg(Point3d aSegStart, Point3d aSegEnd, Point3d bSegStart, Point3d bSegEnd, double cosineError) {
		Vector3d aSegDir = vector(aSegStart, aSegEnd);
		Vector3d bSegDir = vector(bSegStart, bSegEnd);
		double[] tOut = new double[2];
		if (!copLineLine(aSegStart, aSegDir, bSegStart, bSegDir, tOut, cosineError)) return null;
		Point3d a;
		{
			double t_ = tOut[0];
			if (t_ <= 0.0) {
				a = aSegStart;
			} else if (t_ >= 1.0) {
				a = aSegEnd;
			} else {
				a = new Point3d(aSegStart.x+(aSegDir.x*t_), aSegStart.y+(aSegDir.y*t_), aSegStart.z+(aSegDir.z*t_));
			}
		}
		Point3d b;
		{
			double t_ = tOut[1];
			if (t_ <= 0.0) {
				b = bSegStart;
			} else if (t_ >= 1.0) {
				b = bSegEnd;
			} else {
				b = new Point3d(bSegStart.x+(bSegDir.x*t_), bSegStart.y+(bSegDir.y*t_), bSegStart.z+(bSegDir.z*t_));
			}
		}
		// The copy keeps aSegStart or aSegEnd from being handed back.
		return a.distance(b) <= cosineError ? new Point3d(a) : null;
	}

	/**
	 * Return intersection times of two vectors as defined by A*t + a = B*s + b.
	 * Return false if they are parallel within the cosine error magnitude^2.
	 */
	public static boolean copLineLine(Point3d aStart, Vector3d aDir, Point3d bStart, Vector3d bDir,
			double[] tOut, double cosineError) {
		assert tOut.length >= 2;
		Vector3d cross = cross(aDir, bDir);
		// The same cosineError is compared with this squared cross length and is used as a
		// distance by callers. Longer direction vectors therefore count as less parallel.
		double crossMagSq = cross.lengthSquared();
		// if cross magnitude squared is small the lines are parallel
		if (crossMagSq < cosineError) return false;
		double crossMagSqInv = 1/crossMagSq;

		Vector3d ab = vector(aStart, bStart);

		Vector3d bXb_ = new Vector3d();
		bXb_.cross(ab, bDir);
		// tOut[0] must be taken before cross and ab are negated and reused. Example: a at the
		// origin, A (1,0,0), b (2,−1,0), B (0,1,0) give t = 2 and s = 1, both reaching (2,0,0).
		tOut[0] = dot(bXb_, cross) * crossMagSqInv;
		cross.negate();
		ab.negate();
		bXb_.cross(ab, aDir);
		tOut[1] = dot(bXb_, cross) * crossMagSqInv;
		return true;
	}


	/**
	 * y and z are barycentric weights from linePlane. Points on an edge or vertex count as inside.
	 */
	public static boolean inTri(Tuple3d bary) {
		return 0.0 <= bary.y && bary.y <= 1.0 &&
			   0.0 <= bary.z && bary.z <= 1.0 &&
			   bary.y+bary.z <= 1.0;
	}


	public static boolean pointOnPoly(Point3d point, Plane3d polyPlane, double planeDist_Epsilon, Point3d... poly) {
		if (Math.abs(polyPlane.dot(point)) > planeDist_Epsilon) return false;
		return Inter3D.pointInPoly(planeDist_Epsilon, point, poly);
	}

	/**
	 * Inside the triangle, the result is the projection onto its plane. Otherwise it is the
	 * nearest of the three edge points, with ties going to ab, then bc.
	 */
	public static Point3d nearPtTri(Point3d p, Point3d a, Point3d b, Point3d c) {
		Vector3d normal = cross(vector(a, b), vector(a, c));
		Point3d p2 = new Point3d(p);
		p2.add(normal);

		Point3d planeRay = linePlane(p, p2, a, b, c);
		if (inTri(planeRay)) {
			p2 = new Point3d(p);
			// planeRay.x is t along p to p + normal, so scaling the normal by it and adding to p
			// gives the foot of the perpendicular on the plane.
			normal.scale(planeRay.x);
			p2.add(normal);
			return p2;
		}

		Point3d ab = nearPointOnLineSeg(p, a, b);
		Point3d bc = nearPointOnLineSeg(p, b, c);
		Point3d ca = nearPointOnLineSeg(p, c, a);

		double distAb = dist(ab, p);
		double distBc = dist(bc, p);
		double distCa = dist(ca, p);
		if (distAb <= distBc && distAb <= distCa) {
			return ab;
		} else if (distBc <= distAb && distBc <= distCa) {
			return bc;
		} else {
			return ca;
		}
	}

	public static boolean isPointOnLineSeg(Point3d point, Point3d start, Point3d end, double tolerance) {
		return nearPointOnLineSeg(point, start, end).distance(point) <= tolerance;
	}

	/**
	 * Computes the squared minimum distance from this point to the line segment.
	 */
	public static double nearDistToLineSegSq(final Point3d p0, final Point3d p_to, final Point3d p_from) {
		return p0.distanceSquared(nearPointOnLineSeg(p0, p_to, p_from));
	}


	public static double nearDistToLineSeg(final Point3d p0, final Point3d p_to, final Point3d p_from) {
		return p0.distance(nearPointOnLineSeg(p0, p_to, p_from));
	}

	/**
	 * @see #linePoint(Point3d, Vector3d, double) Uses p_from - p_to as the direction and contains a clamp.
	 *
	 */
	public static Point3d nearPointOnLineSeg(Point3d p0, Point3d p_to, Point3d p_from) {
		// Inter3D takes the query point last.
		return Inter3D.nearestPointOnLineSeg(p_to, p_from, p0);
	}

	public static boolean isOnLine(Point3d p0, Point3d loc, Vector3d dir, double tolerance) {
		return nearPointOnLine(p0, loc, dir).distance(p0) <= tolerance;
	}

	public static Point3d nearPointOnLine(Point3d p0, Point3d p_to, Vector3d direction) {
		return thunderheadeng.geometry.Util3D.linePoint(p_to, direction, nearTOnLine(p0, p_to, direction));
	}

	public static double nearTOnLine(Point3d p0, Point3d p_to, Vector3d direction) {
		// This projects p0 − p_to onto direction, measured in direction lengths. A zero direction
		// gives 0/0, which is NaN.
		return ((p0.x - p_to.x) * direction.x +
				 			(p0.y - p_to.y) * direction.y +
				 			(p0.z - p_to.z) * direction.z)/direction.dot(direction);
	}

	/**
	 * Computes the minimum distance from this point to the line.
	 */
	public static double nearDistToLine(Point3d p0, Point3d p_to, Vector3d direction) {
		return Math.sqrt(nearDistToLineSq(p0, p_to, direction));
	}

	public static double nearDistToLineSq(Point3d p0, Point3d p_to, Vector3d direction) {
		Vector3d AP = vector(p_to, p0);
		double AV_Dot_AP = direction.dot(AP);
		// |AP|² minus the squared projection. Example: p_to at 0, direction (2,0,0), p0 (3,4,0)
		// give 25 − 36/4 = 16, a distance of 4.
		return AP.lengthSquared() - AV_Dot_AP * AV_Dot_AP / direction.lengthSquared();
	}

	public static boolean pointInInfCylinder(Point3d pntCyl, Point3d locCyl, Vector3d dirCyl, double radiusSquared) {
		return nearDistToLineSq(pntCyl, locCyl, dirCyl) <= radiusSquared;
	}

	public static boolean lineInInfCylinder(Point3d p0, Point3d p1, Point3d locCyl, Vector3d dirCyl, double radiusSquared) {
		Vector3d vector = vector(p0, p1);
		// Check if point on line closest to the infinite cylinder is within the radius.
		Point3d closestPoint = new Point3d();
		// Only the segment parameter is requested; −1.0 skips the axis.
		double[] closestT = new double[] {0.0, -1.0};
		// When the segment is parallel to the axis within DBL_EPSILON, every point is equally far
		// from it, so the endpoints decide.
		if (!lineLineProximity(p0, vector, locCyl, dirCyl, closestT, DBL_EPSILON)) {
			return (pointInInfCylinder(p0, locCyl, dirCyl, radiusSquared) ||
					pointInInfCylinder(p1, locCyl, dirCyl, radiusSquared));
		}

		lineSegPoint(closestPoint, p0, p1, closestT[0]);
		return pointInInfCylinder(closestPoint, locCyl, dirCyl, radiusSquared);
	}


	public static boolean triangleInfCylinder(Point3d p0, Point3d p1, Point3d p2, Plane3d normal, Point3d locCyl, Vector3d dirCyl, double radiusSquared,
			double epsilon) {
		// Vertices are tested first, then edges. The test below catches an axis piercing the face.
		if (pointInInfCylinder(p0, locCyl, dirCyl, radiusSquared) ||
				pointInInfCylinder(p1, locCyl, dirCyl, radiusSquared) ||
				pointInInfCylinder(p2, locCyl, dirCyl, radiusSquared)) {
			return true;
		}
		if (lineInInfCylinder(p0, p1, locCyl, dirCyl, radiusSquared) ||
				lineInInfCylinder(p1, p2, locCyl, dirCyl, radiusSquared) ||
				lineInInfCylinder(p2, p0, locCyl, dirCyl, radiusSquared)) {
			return true;
		}

		// test cylinder center against triangle. (Possible to be intersecting without having either points or edges inside)
		return linePolyIntersection(locCyl, dirCyl, normal, epsilon, p0, p1, p2) != null;
	}

	private static boolean isVecZero(Vector3d v) {
		return v.epsilonEquals(VEC_ZERO, DBL_EPSILON);
	}

	public static final Vector3d VEC_ZERO = new Vector3d(0., 0., 0.);
	public static Point3d rayPolyIntersection(Point3d rayPnt, Plane3d rayNorm, double rayNormEpsilon, double point_planeDistEps, Plane3d polyNormal, Point3d... poly) {
		Point3d pnt = linePolyIntersection(rayPnt, rayNorm.getNormal(), polyNormal, point_planeDistEps, poly);
		if (pnt == null) return null;
		// rayNorm serves twice: its normal is the line direction, and as a plane it drops hits
		// whose dot is below −rayNormEpsilon.
		if (rayNorm.dot(pnt) >= -rayNormEpsilon) return pnt;
		return null;
	}

	public static Point3d linePolyIntersection(Point3d point, Vector3d normal, Plane3d polyNormal, double planeDistance_Epsilon, Point3d... poly) {
		assert poly.length >= 3;

		// One epsilon serves as the parallel threshold and the in-polygon tolerance.
		Point3d out = linePlane(point, normal, polyNormal, planeDistance_Epsilon);
		if (out == null) return null;
		if (!Inter3D.pointInPoly(planeDistance_Epsilon, out, poly)) return null;
		return out;
	}


	public static void projectLine(Point3d bulletStart, Point3d bulletEnd, Point3d point,
			Point3d bulletEndNew, Plane3d plane) {
		plane.project(bulletStart, point);
		plane.project(bulletEnd, bulletEndNew);
	}


	/**
	 * Return a normalized vector.
	 *
	 * @param vec  The vector that is normalized but not altered
	 * @return     The normalized output vector
	 */
	public static Vector3d normalize(Vector3d vec) {
		Vector3d vecOut = new Vector3d(vec);

		double vecMgSq = vecOut.lengthSquared();
		// A zero vector comes back as an unchanged copy instead of being divided by zero.
		if (vecMgSq == 0.0) return vecOut;
		vecOut.scale(1f/Math.sqrt(vecMgSq));
		return vecOut;
	}

	/**
	 * Normalize a vector
	 *
	 * @param vec  The vector that is altered
	 * @return     The altered output vector
	 * @see        #normalize(Vector3d)
	 */
	public static Vector3d normalizeEq(Vector3d vec) {
		// Unlike normalize, a zero vector is not guarded here and ends up with NaN components.
		vec.normalize();
		return vec;
	}

	/**
	 * Get a vector representing the difference between two tuples.
	 *
	 * @param tuple1  Tuple 1
	 * @param tuple2  Tuple 2
	 * @return        The difference between tuple1 and tuple2 (tuple2 - tuple1)
	 * @see #vectorEq(Tuple3d, Tuple3d)
	 */
	public static Vector3d vector(Tuple3d tuple1, Tuple3d tuple2) {
		return new Vector3d(tuple2.x-tuple1.x, tuple2.y-tuple1.y, tuple2.z-tuple1.z);
	}

	/**
	 * Overwrite the first tuple with the difference between the two tuples.
	 *
	 * @param tuple1  Tuple 1 input and output
	 * @param tuple2  Tuple 2 input
	 * @return        The input tuple1 with values altered such that is now the difference
	 *                between the two tuples.
	 * @see		  	  #vector(Tuple3d, Tuple3d)
	 */
	public static <T extends Tuple3d> T vectorEq(T tuple1, T tuple2) {
		// The result points from the old tuple1 to tuple2.
		tuple1.set(tuple2.x-tuple1.x, tuple2.y-tuple1.y, tuple2.z-tuple1.z);
		return tuple1;
	}

	/**
	 * Add two vectors
	 *
	 * @param vec1
	 * @param tuple
	 * @return      (vec1+tuple)
	 */
	public static Vector3d add(Vector3d vec1, Tuple3d tuple) {
		return new Vector3d(tuple.x + vec1.x, tuple.y + vec1.y, tuple.z + vec1.z);
	}

	public static Point3d add(Point3d p, Tuple3d tuple) {
		return new Point3d(tuple.x + p.x, tuple.y + p.y, tuple.z + p.z);
	}


	/**
	 * Sets the first tuple's value to values of the sum of the two tuples.
	 *
	 * @param tuple1 input/output
	 * @see #add(Vector3d, Tuple3d)
	 */
	public static <T extends Tuple3d> T addEq(T tuple1, Tuple3d tuple2) {
		tuple1.add(tuple1, tuple2);
		return tuple1;
	}

	/**
	 * Subtract two tuples.
	 *
	 * @return (vec-tuple)
	 * @see #add(Vector3d, Tuple3d)
	 */
	public static Vector3d sub(Vector3d vec, Tuple3d tuple) {
		return new Vector3d(vec.x - tuple.x, vec.y - tuple.y, vec.z - tuple.z);
	}

	public static Point3d sub(Point3d p, Tuple3d tuple) {
		return new Point3d(p.x - tuple.x, p.y - tuple.y, p.z - tuple.z);
	}


	/**
	 * Overwrite the first tuple with the difference of the two tuples
	 *
	 * @param tuple1 In/out updated with the subtraction
	 * @param tuple2 unaltered
	 * @see #sub(Vector3d, Tuple3d)
	 */
	public static <T extends Tuple3d> T subEq(T tuple1, Tuple3d tuple2) {
		tuple1.sub(tuple1, tuple2);
		return tuple1;
	}

	/**
	 * Get the cross product of the two vectors.  I.e. U X V (U cross V)
	 *
	 * @param u  Vector u
	 * @param v  Vector v
	 * @return   The vector that is perpendicular to u and v
	 */
	public static Vector3d cross(Vector3d u, Vector3d v) {
		return new Vector3d(u.y*v.z-v.y*u.z, v.x*u.z-u.x*v.z, u.x*v.y-v.x*u.y);
	}

	/**
	 * Set the first vector to be to be a vector that is perpendicular to
	 * the first vector and given input.  I.e. U CROSS V (U cross V)
	 *
	 * @see    #cross(Vector3d, Vector3d)
	 */
	public static Vector3d crossEq(Vector3d u, Vector3d v) {
		// All three arguments are evaluated before set runs, so u can be overwritten in place.
		u.set(u.y*v.z-v.y*u.z, v.x*u.z-u.x*v.z, u.x*v.y-v.x*u.y);
		return u;
	}

	/**
	 * Get the dot product of two tuples (vectors) aka U dot V (U\u2219V).
	 */
	public static double dot(Tuple3d u, Tuple3d v) {
		return u.x*v.x + u.y*v.y + u.z*v.z;
	}

	/**
	 * Return a scaled vector.
	 *
	 * @see {@link #normalize(Vector3d)}, {@link #scaleEq(Tuple3d, double)}
	 */
	public static Vector3d scale(Vector3d vec, double mg) {
		return new Vector3d(mg * vec.x, mg * vec.y, mg * vec.z);
	}

	/**
	 * Modify a tuple by scaling it's values: t = t * mg.
	 *
	 * @param tuple In/out with values scaled on the tuple
	 * @see {@link #normalizeEq(Vector3d)}, {@link #scale(Vector3d, double)}
	 */
	public static <T extends Tuple3d> T scaleEq(T tuple, double mg) {
		tuple.scale(mg);
		return tuple;
	}


	/**
	 * Return a vector this is the inverse (of the same magnitude)
	 * @see {@link #negateEq(Tuple3d)}
	 */
	public static Vector3d negate(Vector3d vec) {
		return new Vector3d(-vec.x, -vec.y, -vec.z);
	}


	/**
	 * Reverse direction of this tuple with negative values.
	 *
	 * @see {@link #negate(Vector3d)}
	 */
	public static <T extends Tuple3d> T negateEq(T tuple) {
		tuple.negate();
		return tuple;
	}


	/**
	 * Transform a point using a transformation but leave the original point unaltered.
	 * 
	 * @param m   The transformation to be applied to the point.
	 * @param p   The point that is transformed
	 * @return    The transformed copy of the point.
	 * @see       #transformEq(Matrix4d, Point3d)
	 */
	public static Point3d transform(Matrix4d m, Point3d p) {
		Point3d pOut = new Point3d(p);
		m.transform(pOut);
		return pOut;
	}


	/**
	 * Transform a point using a transformation by overwriting the original.
	 *
	 * @param m   The transformation to be applied to the point
	 * @param p   The point the is transformed by the equation.  Point p is altered.
	 * @return    The point that was transformed
	 *
	 * @see       #transform(Matrix4d, Point3d)
	 */
	public static Point3d transformEq(Matrix4d m, Point3d p) {
		m.transform(p);
		return p;
	}


	/**
	 * Perform a transformation on a copy of a vector.
	 */
	public static Vector3d transform(Matrix4d m, Vector3d vecIn) {
		// Matrix4d applies translation to a Point3d but not to a Vector3d.
		Vector3d vecOut = new Vector3d(vecIn);
		m.transform(vecOut);
		return vecOut;
	}


	/**
	 * Transform a vector using a transformation matrix but
	 * overwrite the input value with the transformation.
	 */
	public static Vector3d transformEq(Matrix4d m, Vector3d vecIn) {
		m.transform(vecIn);
		return vecIn;
	}



	/**
	 * Determinant of the 2×2 matrix with rows (a, b) and (c, d).
	 */
	public static double det(double a, double b, double c, double d) {
		return (a * d) - (b * c);
	}


	@Test
	public void testRaySphereIsect() {
		Point3d o = new Point3d(0, 0, 0);
		Vector3d w = new Vector3d(1, 0, 0);
		Point3d c = new Point3d(3.5, 0, 0);
		double r = 4;

		double[] s = Inter3D.raySphereIsectT(o, w, c, r, DBL_POINT_EPSILON);
		Assert.assertNotNull(s);
		Assert.assertEquals(1.5, s[0], 0.0);
		Assert.assertEquals(5.5, s[1], 0.0);

		w = new Vector3d(1, 0, 0);
		c = new Point3d(3.5, -2, 0);
		r = 4;

		s = Inter3D.raySphereIsectT(o, w, c, r, DBL_POINT_EPSILON);
		Assert.assertNotNull(s);
		Assert.assertEquals(s[0], s[1], 0.0);
		Assert.assertEquals(3.5, s[0], 0.0);

		w = new Vector3d(1, 0, 0);
		c = new Point3d(3.5, 2, 0);
		r = 4;

		s = Inter3D.raySphereIsectT(o, w, c, r, DBL_POINT_EPSILON);
		Assert.assertNotNull(s);
		Assert.assertEquals(s[0], s[1], 0.0);
		Assert.assertEquals(3.5, s[0], 0.0);

		w = new Vector3d(1, 0, 0);
		c = new Point3d(3.5, -3, 0);
		r = 4;

		s = Inter3D.raySphereIsectT(o, w, c, r, DBL_POINT_EPSILON);
		Assert.assertNull(s);

		// both t values are expected to be negative
		o = new Point3d(1, 2, 3);
		w = new Vector3d(0, 0, 1);
		c = new Point3d(1, 2, 0);
		r = 4;
		s = Inter3D.raySphereIsectT(o, w, c, r, DBL_POINT_EPSILON);
		Assert.assertNotNull(s);
		Assert.assertEquals(-5, s[0], 0.0);
		Assert.assertEquals(-1, s[1], 0.0);
	}

	@Test
	public void testMovingSphereSphereIsect() {
		Point3d pos1 = new Point3d(0, 0, 0);
		Vector3d dir1 = new Vector3d(1, 0, 0);
		Point3d pos2 = new Point3d(3.5, 0, 0);
		double radius1 = 1;
		double radius2 = 2;
		double epsilon = DBL_POINT_EPSILON;

		// The centres are 3.5 apart and the radii sum to 3, so contact comes after moving 0.5.
		double t = Inter3D.movingSphereSphereIsect(pos1, radius1, dir1, pos2, radius2, epsilon)[0];
		Assert.assertEquals(0.5, t, 0.0);

		pos1 = new Point3d(0, 0, 0);
		dir1 = new Vector3d(1, 0, 0);
		pos2 = new Point3d(3.5, -3, 0);
		radius1 = 1;
		radius2 = 2;
		epsilon = DBL_POINT_EPSILON;
		t = Inter3D.movingSphereSphereIsect(pos1, radius1, dir1, pos2, radius2, epsilon)[0];
		Assert.assertEquals(3.5, t, 0.0);

		pos1 = new Point3d(0, 0, 0);
		dir1 = new Vector3d(1, 0, 0);
		pos2 = new Point3d(3.5, 3, 0);
		radius1 = 1;
		radius2 = 2;
		epsilon = DBL_POINT_EPSILON;
		t = Inter3D.movingSphereSphereIsect(pos1, radius1, dir1, pos2, radius2, epsilon)[0];
		Assert.assertEquals(3.5, t, 0.0);

		pos1 = new Point3d(0, 0, 0);
		dir1 = new Vector3d(1, 0, 0);
		pos2 = new Point3d(3.5, -4, 0);
		radius1 = 1;
		radius2 = 2;
		epsilon = DBL_POINT_EPSILON;
		Assert.assertTrue(Inter3D.movingSphereSphereIsect(pos1, radius1, dir1, pos2, radius2, epsilon) == null);

		pos1 = new Point3d(1, 2, 3);
		dir1 = new Vector3d(0, 0, 1);
		pos2 = new Point3d(1, 2, 0);
		radius1 = 1;
		radius2 = 2;
		epsilon = DBL_POINT_EPSILON;
		// The spheres already touch at t 0. The other root, −6, comes first, so entry times can be
		// negative.
		t = Inter3D.movingSphereSphereIsect(pos1, radius1, dir1, pos2, radius2, epsilon)[0];
		Assert.assertEquals(-6, t, 0.0);
	}


	public static boolean lineAABB(Point3d origin, Vector3d direction, Point3d minCorner, Point3d maxCorner) {
		Point3d box0 = minCorner;
		Point3d box1 = maxCorner;

		if (box0.equals(box1)) {
			// Equal corners make the box a point, so the test is whether the line passes within
			// DBL_EPSILON of it.
			return nearDistToLine(box0, origin, direction) < DBL_EPSILON;
		} else {
			// The line is infinite, so a face hit at any t counts. A line meets a box only through
			// its surface. A face the line runs parallel to is skipped, and the other faces catch
			// the line.
			if (Inter.lineXFace(origin, direction, box0.y, box1.y, box0.z, box1.z, box0.x) == null &&
					Inter.lineXFace(origin, direction, box0.y, box1.y, box0.z, box1.z, box1.x) == null &&

					Inter.lineYFace(origin, direction, box0.x, box1.x, box0.z, box1.z, box0.y) == null &&
					Inter.lineYFace(origin, direction, box0.x, box1.x, box0.z, box1.z, box1.y) == null &&

					Inter.lineZFace(origin, direction, box0.x, box1.x, box0.y, box1.y, box0.z) == null &&
					Inter.lineZFace(origin, direction, box0.x, box1.x, box0.y, box1.y, box1.z) == null) {
				return false;
			}
			return true;
		}
	}


	/**
	 * Get the point the line hits the -X or +X plane
	 */
	public static Point3d lineXFace(Point3d origin, Vector3d direction,
			double min_y, double max_y,
			double min_z, double max_z,
			double eq_x) {

		// Only an exact zero skips the face. The face bounds are inclusive.
		if (direction.x == 0) return null;

		double t = (eq_x - origin.x)/direction.x;

		double yVal = origin.y + (direction.y * t);
		double zVal = origin.z + (direction.z * t);

		if (min_y <= yVal && yVal <= max_y &&
				min_z <= zVal && zVal <= max_z)
			return new Point3d(eq_x, yVal, zVal);

		return null;
	}

	/**
	 * Get the point the line hits the -Y or +Y plane
	 */
	public static Point3d lineYFace(Point3d origin, Vector3d direction,
			double min_x, double max_x,
			double min_z, double max_z,
			double eq_y) {

		if (direction.y == 0) return null;

		double t = (eq_y - origin.y)/direction.y;

		double xVal = origin.x + direction.x * t;
		double zVal = origin.z + direction.z * t;

		if (min_x <= xVal && xVal <= max_x &&
				min_z <= zVal && zVal <= max_z)
			return new Point3d(xVal, eq_y, zVal);

		return null;
	}

	/**
	 * Get the point the line hits the -Z or +Z plane
	 */
	public static Point3d lineZFace(Point3d origin, Vector3d direction,
			double min_x, double max_x,
			double min_y, double max_y,
			double eq_z) {

		if (direction.z == 0) return null;

		double t = (eq_z - origin.z)/direction.z;

		double xVal = origin.x + direction.x * t;
		double yVal = origin.y + direction.y * t;

		if (min_x <= xVal && xVal <= max_x &&
				min_y <= yVal && yVal <= max_y)
			return new Point3d(xVal, yVal, eq_z);

		return null;
	}


	/**
	 * Find the volume of overlap between the sphere and the occupants' collision spheres.
	 * A complete overlap with one occupant returns the volume of the smaller sphere.
	 */
	public static double getIntersectVol(Point3d center, double radius, List<OccAgent> v) {
		double intVol = 0;
		double r1 = radius;

		double r2, dRad;

		for (int i = 0; i < v.size(); i++) {
			Occupant obs = v.get(i).getOcc();

			r2 = obs.getCollisionRadius();
			dRad = center.distance(obs.loc);

			// Touching spheres, with dRad equal to r1 + r2, count as no overlap. A complete
			// overlap returns at once, dropping partial volumes summed so far and skipping later
			// occupants.
			if (dRad >= r1+r2) {
				// No Intersect, so skip radius
			} else if (dRad + Math.min(r2, r1) <= Math.max(r2, r1)) {
				// Complete Overlap
				if (r2 < r1) return (4d/3d) * Math.PI * r2 * r2 * r2;
				else return (4d/3d) * Math.PI * r1 * r1 * r1;

			} else {
				// Partial intersect: h1 is the cap height on sphere r2, h2 on sphere r1
				double h1 = (r1 - r2 + dRad) * (r1 + r2 - dRad)/(2d * dRad);
				// dRad is never 0 here, because a zero distance always meets the complete-overlap
				// test above.
				double h2 = (r2 - r1 + dRad) * (r1 + r2 - dRad)/(2d * dRad);

				double cap1;
				double cap2;

				// A cap of height h on radius r has volume πh²(3r − h)/3. Above h = r the cap is
				// more than half the sphere and is taken as the sphere minus the opposite cap of
				// height 2r − h. Example: r1 = r2 = 1 and dRad = 1 give h1 = h2 = 0.5, each cap
				// π·0.25·2.5/3 ≈ 0.654, total ≈ 1.309.
				if (h1 > r2) {
					cap1 = 2d * r2 - h1;
					cap1 = (4d/3d)*Math.PI*Math.pow(r2, 3) - 1d/3d*Math.PI* cap1 * cap1 * (3*r2 - cap1);
				} else {
					cap1 = 1d/3d*Math.PI* h1 * h1 * (3*r2 - h1);
				}

				if (h2 > r1) {
					cap2 = 2d * r1 - h2;
					cap2 = (4d/3d)*Math.PI*Math.pow(r1, 3) - 1d/3d*Math.PI* cap2 * cap2 * (3*r1 - cap2);
				} else {
					cap2 = 1d/3d*Math.PI* h2 * h2 * (3*r1 - h2);
				}

				intVol = intVol + cap1 + cap2;
			}
		}

		return intVol;
	}

	public static double getOccCollision(Point3d o1, double r1, double l1, Vector3d v1, Point3d o2, double r2, double l2, Vector3d v2, double epsilon) {

		double xDist = o2.x - o1.x;
		double yDist = o2.y - o1.y;

		// Only x and y count, so vertical motion alone is treated as standing still.
		boolean o1_is_moving = !(theUtil.eq0(v1.x, epsilon) && theUtil.eq0(v1.y, epsilon));

		// Make no contact if:
		//   a) agent 1 is moving and not toward agent 2      (v1 · offset <= 0)
		//   b) agent 1 is not moving and agent 2 is not moving toward agent 1 (v2 · offset >= 0)
		boolean contact = true;
		if (!o1_is_moving) {
			if (theUtil.ge0(v2.x*xDist + v2.y*yDist, epsilon)) {
				contact = false;
			}
		} else {
			if (theUtil.le0(v1.x*xDist + v1.y*yDist, epsilon)) {
				contact = false;
			}
		}

		if (!contact) {
			return Double.POSITIVE_INFINITY;
		}

		double[] t = movingCylMovingCylIsect(o1, r1, l1, v1, o2, r2, l2, v2, epsilon);
		// An exit time at or before 0 means any overlap lies wholly in the past. A negative entry
		// time is still returned; it means the agents already overlap.
		if (t == null || t[1] <= 0) {
			return Double.POSITIVE_INFINITY;
		}
		return t[0];
	}


	private static final boolean eq02d(Tuple3d tuple, double epsilon) {
		return theUtil.eq0(tuple.x, epsilon) && theUtil.eq0(tuple.y, epsilon);
	}


	public static double[] movingCylMovingCylIsect(Point3d p1, double r1, double h1, Vector3d v1,
			Point3d p2, double r2, double h2, Vector3d v2,
			double epsilon) {
		Vector3d rv1 = Util3D.sub(v1, v2);
		// Subtracting the velocities holds cylinder 2 still and moves cylinder 1 by the relative
		// motion, so the returned times hold for both moving agents.
		return movingCylCylIsect(p1, r1, h1, rv1, p2, r2, h2, epsilon);
	}

	public static double[] movingCylCylIsect(Point3d p1, double r1, double componentHeight1, Vector3d dir_p1,
			Point3d p2, double r2, double componentHeight2, double epsilon) {
		// Growing the second cylinder by r1 lets the first shrink to its axis segment, so the
		// radii only enter as their sum.
		return movingLinesegCylIsect(p1, componentHeight1, dir_p1, p2, r1+r2, componentHeight2, epsilon);
	}

	public static double[] movingLinesegCylIsect(Point3d linesegStart, double linesegLength, Vector3d linesegDir,
			Point3d cylBottomCtr, double radius, double height,
			double epsilon) {
		// The moving segment shrinks to its midpoint, and the cylinder grows by the segment
		// length, half below and half above. One ray test then covers the whole segment, which is
		// taken to run upward from linesegStart. Example: a start at z 0 with length 2 gives a ray
		// at z 1. A cylinder from z 0 with height 3 becomes z −1 to 4, and a midpoint anywhere in
		// that band means the two vertical ranges overlap.
		return rayCylIsect(
				new Point3d(linesegStart.x, linesegStart.y, linesegStart.z + 0.5 * linesegLength),
				linesegDir,
				new Point3d(cylBottomCtr.x, cylBottomCtr.y, cylBottomCtr.z - 0.5 * linesegLength),
				radius,
				height+linesegLength,
				epsilon);
	}

	/**
	 * Intersects a ray with an upright cylinder.
	 *
	 * @return the sorted entry and exit t values, or null if there is no intersection
	 */
	public static double[] rayCylIsect(Point3d rayOrigin, Vector3d rayVector,
			Point3d cylBottomCtr, double cylRadius, double cylHeight,
			double epsilon) {
		// Zero length, radius or height returns null up front, so the branches below never see a
		// degenerate ray or cylinder.
		if (theUtil.eq0(rayVector.lengthSquared(), epsilon*epsilon) ||
				theUtil.eq0(cylRadius, epsilon) ||
				theUtil.eq0(cylHeight, epsilon)) {
			return null;
		}

		double zBottom = cylBottomCtr.z;
		double zTop = cylBottomCtr.z + cylHeight;

		// A horizontal ray never crosses the caps. Only its start height decides, and the hit
		// range is the 2D circle hit.
		if (theUtil.eq0(rayVector.z, epsilon)) {
			if (!theUtil.ge(rayOrigin.z, zBottom, epsilon) || !theUtil.le(rayOrigin.z, zTop, epsilon)) {
				return null;
			}
			return Inter2D.lineCircleIsect(rayOrigin.x, rayOrigin.y, rayVector.x, rayVector.y, cylBottomCtr.x, cylBottomCtr.y, cylRadius, epsilon);
		} else if (theUtil.eq0(rayVector.x, epsilon) && theUtil.eq0(rayVector.y, epsilon)) {
			// A vertical ray lies either wholly inside the disk or outside it. When inside, the
			// hits are the cap heights. The squared distance uses epsilon squared so the units
			// match.
			double dx = cylBottomCtr.x - rayOrigin.x;
			double dy = cylBottomCtr.y - rayOrigin.y;
			if (!theUtil.le(dx*dx + dy*dy, cylRadius*cylRadius, epsilon*epsilon)) return null;

			double t_bottom = 1.0/rayVector.z * (zBottom - rayOrigin.z);
			double t_top = 1.0/rayVector.z * (zTop - rayOrigin.z);
			return (t_bottom <= t_top) ?  new double[] {t_bottom, t_top} : new double[] {t_top, t_bottom};
		} else {
			double[] t_hit_range = Inter2D.lineCircleIsect(rayOrigin.x, rayOrigin.y, rayVector.x, rayVector.y, cylBottomCtr.x, cylBottomCtr.y, cylRadius, epsilon);
			if (t_hit_range == null) return null;
			double dirInv = 1.0/rayVector.z;
			double t_bottom = dirInv * (zBottom - rayOrigin.z);
			double t_top = dirInv * (zTop - rayOrigin.z);
			double t_zTop1;
			double t_zTop2;
			if (t_bottom <= t_top) {
				t_zTop1 = t_bottom;
				t_zTop2 = t_top;
			} else {
				t_zTop1 = t_top;
				t_zTop2 = t_bottom;
			}
			// is line clear above or below cylinder
			if (theUtil.gt(t_hit_range[0], t_zTop2, epsilon) || theUtil.lt(t_hit_range[1], t_zTop1, epsilon)) return null;

			// A single tangent time has already passed the height check, so it is returned without
			// sorting.
			if (t_hit_range[0] == t_hit_range[1]) {
				return t_hit_range;
			}

			// the overlap of the circle range and the height range is the middle of the sorted values
			double[] t_hit_range2 = new double[] {
					t_hit_range[0],
					t_hit_range[1],
					t_zTop1,
					t_zTop2
			};
			// The early return above ensures the circle range and the height range overlap, so
			// after sorting, the two middle values are their intersection. Example: circle [1, 5]
			// and height [3, 8] sort to 1, 3, 5, 8, giving [3, 5].
			Arrays.sort(t_hit_range2);

			// The result goes back into the array that lineCircleIsect returned, not into a new
			// one.
			t_hit_range[0] = t_hit_range2[1];
			t_hit_range[1] = t_hit_range2[2];

			return t_hit_range;
		}
	}


	public static double[] lineSegCapsuleIsect2d(Point3d p1, Point3d p2, Point3d capsuleStart, Point3d capsuleEnd, double capsuleRadius, double epsilon) {
		Vector3d dir_p1 = vector(p1, p2);
		double[] t = new double[2];
		// The segment p1 to p2 is the path of a sphere with the capsule radius. Touching the
		// capsule's axis segment is the same as that path entering the capsule.
		if (!movingSphereLineSegIsect2d(p1, capsuleRadius, dir_p1, capsuleStart, capsuleEnd, t, epsilon)) return null;
		// Times are clamped to the segment, 0 at p1 and 1 at p2. An overlap that shrinks to one
		// point after clamping returns null.
		thunderheadeng.geometry.Util.clampTs(t, 0.0, 1.0);
		if (theUtil.eq(t[0], t[1], epsilon)) return null;
		assert t[0] < t[1];
		return t;
	}

	public static boolean movingSphereLineSegIsect2d(Point3d linePntA, double radius, Vector3d movingDir,
			Point3d capsuleStart, Point3d capsuleEnd,
			double[] t, double epsilon) {

		// With no radius, the sphere is a point and this becomes a ray against the segment.
		// copRayLineSeg leaves the segment parameter in t[1], which is overwritten with the ray
		// time so both entries hold the single hit.
		if (radius == 0.0) {
			Point3d point = copRayLineSeg(
					new Point3d(linePntA.x, linePntA.y, 0f), new Vector3d(movingDir.x, movingDir.y, 0f),
					new Point3d(capsuleStart.x, capsuleStart.y, 0f), new Point3d(capsuleEnd.x, capsuleEnd.y, 0f),
					t, epsilon);
			if (point != null) t[1] = t[0];
			return point != null;
		}

		// The capsule is given by its center, a unit axis and a length, all in the z = 0 plane.
		// The z of every input is dropped.
		double ctrx = (capsuleStart.x + capsuleEnd.x)* 0.5;
		double ctry = (capsuleStart.y + capsuleEnd.y)* 0.5;

		double dx = capsuleEnd.x - capsuleStart.x;
		double dy = capsuleEnd.y - capsuleStart.y;
		double zCylAxisDirX = 0f;
		double zCylAxisDirY = 0f;
		double zCylAxisDirZ = 0f;
		double zCylAxisLength = 0f;
		{
			double mg = Math.sqrt(dx*dx + dy*dy);
			// When the ends coincide in x and y, the axis becomes unit z with length 1, so it
			// stays a unit vector of nonzero length. The ray stays in z = 0, so this axis adds
			// nothing in x or y.
			if (mg == 0f) {
				zCylAxisDirZ = 1f;
				zCylAxisLength = 1f;
			} else {
				zCylAxisLength = mg;
				mg = 1f/mg;
				zCylAxisDirX = dx * mg;
				zCylAxisDirY = dy * mg;
			}
		}

		boolean hit = thunderheadeng.geometry.Inter3D.rayCapsuleIsect(
				linePntA.x, linePntA.y, 0f, movingDir.x, movingDir.y, 0f,
	          ctrx, ctry, 0f, zCylAxisDirX, zCylAxisDirY, zCylAxisDirZ, zCylAxisLength,
	          radius,
	          t, epsilon);

		if (!hit) return false;
		// A grazing hit with equal entry and exit times counts as no hit.
		return !theUtil.eq(t[0], t[1], epsilon);
	}

	public enum LinesegClassify {
		NO_INTERSECT,
		INTERSECT,
		PARALLEL,
	}

	public static final LinesegClassify getNearestTLinesegLineSeg(Point3d start0, Point3d end0, Point3d start1, Point3d end1, double epsilon, double[] t) {
		return getNearestTLinesegLineSeg(start0.x, start0.y, start0.z, end0.x, end0.y, end0.z,
				  										  start1.x, start1.y, start1.z, end1.x, end1.y, end1.z,
				  										  epsilon, t);
	}

	/**
	 * Finds the parameters of the nearest points of two line segments.
	 *
	 *    S1(s) = P0 + s(P1 - P0)
	 *        0 <= s <= 1
	 *    S2(t) = Q0 + t(Q1 - Q0)
	 *        0 <= t <= 1
	 */
	public static final LinesegClassify getNearestTLinesegLineSeg(double p0x, double p0y, double p0z, double p1x, double p1y, double p1z,
			double q0x, double q0y, double q0z, double q1x, double q1y, double q1z,
			double epsilon, double[] t) {

		double Sux = p1x - p0x;
		double Suy = p1y - p0y;
		double Suz = p1z - p0z;

		double Tvx = q1x - q0x;
		double Tvy = q1y - q0y;
		double Tvz = q1z - q0z;

		double Wx = p0x - q0x;
		double Wy = p0y - q0y;
		double Wz = p0z - q0z;

		double a = dot(Sux, Suy, Suz,  Sux, Suy, Suz);
		double b = dot(Sux, Suy, Suz,  Tvx, Tvy, Tvz);
		double c = dot(Tvx, Tvy, Tvz,  Tvx, Tvy, Tvz);
		double d = dot(Sux, Suy, Suz,  Wx, Wy, Wz);
		double e = dot(Tvx, Tvy, Tvz,  Wx, Wy, Wz);

		double sN;
		// sD is the squared length of the cross product of the two directions. It is never
		// negative and is near 0 for parallel segments or when S1 is a point. epsilon is compared
		// with this squared value directly.
		double sD = a * c - b * b;  // sD = D,  sN = sc = sN/sD, default sD = D >= 0, sN = sc
		double tN;
		double tD = sD;

		boolean isIntersect = true;
		boolean isParallel = false;

		if (sD <= epsilon) {  // lines are almost parallel
			sN = 0.0;         // force using point P0 on segment S1
			sD = 1.0;         // to prevent possible division by 0.0 later

			// When parallel, t is P0 projected onto S2, e / c. Example: S2 from (0,0,0) to (4,0,0)
			// with P0 at (1,3,0) gives e = 4, c = 16, t = 0.25.
			tN = e;
			tD = c;

			isParallel = true;
			isIntersect = false;
		} else {              // get the closest points on the infinite lines
			sN = (b * e - c * d);
			tN = (a * e - b * d);

			if (sN < 0.0) {        // sc < 0 => the s=0 edge is visible
				sN = 0.0;
				tN = e;
				tD = c;

				isIntersect = false;
			} else if (sN > sD) {  // sc > 1  => the s=1 edge is visible
				sN = sD;
				tN = e + b;
				tD = c;

				isIntersect = false;
			}
		}

		if (tN < 0.0) {            // tc < 0 => the t=0 edge is visible
			tN = 0.0;

			isIntersect = false;
			// recompute sc for this edge
			if (-d < 0.0) {
				sN = 0.0;
			} else if (-d > a) {
				sN = sD;
			} else {
				sN = -d;
				sD = a;
			}
		} else if (tN > tD) {      // tc > 1  => the t=1 edge is visible
			tN = tD;

			isIntersect = false;
			// recompute sc for this edge
			if ((-d + b) < 0.0) {
				sN = 0.0;
			} else if ((-d + b) > a) {
				sN = sD;
			} else {
				sN = (-d + b);
				sD = a;
			}
		}

		// finally do the division to get sc and tc
		t[0] = thunderheadeng.geometry.Util.clampT(sN / sD, 0., 1.);
		t[1] = thunderheadeng.geometry.Util.clampT(tD == 0.0 ? 0.0 : tN / tD, 0., 1.);  // tD 0: S2 is a point

		// INTERSECT only means the nearest points of the infinite lines fall inside both segments.
		// The distance between them is never checked.
		if (isIntersect) return LinesegClassify.INTERSECT;
		if (isParallel) return LinesegClassify.PARALLEL;
		return LinesegClassify.NO_INTERSECT;
	}

	private static final double dot(double ux, double uy, double uz, double vx, double vy, double vz) {
		return ux * vx + uy * vy + uz * vz;
	}
}
