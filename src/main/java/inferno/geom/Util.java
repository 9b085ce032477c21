package inferno.geom;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Geometry helpers for agents walking the triangle mesh.
 */
public final class Util {

	/** Walls this much farther than the agent's (cached) radius still count as touched. */
	private static final double WALL_TOUCH_EPS = 1e-4;

	/** Closer than this (in xy) a point lies on a wall, so the wall's own normal is used. */
	private static final double ON_WALL_EPS = 1e-9;

	private Util() {
	}

	/**
	 * Builds the agent's seek curve: the curve itself, the path filter for this step
	 * (transient filter of the agent with the given edge filter) and a wall slider for
	 * the walls (boundaries and edges the filter will not cross) the agent touches.
	 */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent oa, IParametric3D curve, Predicate<WingedEdge> edgeFilter) {
		final Predicate<PathChange> filter = oa.generatePathFilter(kb, Filters.acceptAll(Tri.class), edgeFilter,
				OccAgent.PathFilterType.TRANSIENT);
		final Mesh mesh = kb.getMesh();
		final TriPoint loc = oa.getLoc();
		// A copy of the location, so later changes to loc.p do not move the point the walls below
		// are tested against.
		final Point3d pt = new Point3d(loc.p);
		// agents collide with walls at the mesh's cached radius (see OccAgent.getEdgeCrossings)
		final double radius = Math.max(oa.getRadius(), mesh.getCachedRadius(oa.getRadius())) + WALL_TOUCH_EPS;
		final List<WingedEdge> walls = new ArrayList<>();
		for (Mesh.EdgeDist ed : mesh.getCloseBoundaries(loc.tri, pt, oa.getOcc().curNode, radius, filter)) {
			// Walls where getWallNorm cannot tell the agent's side are left out of the slider.
			if (getWallNorm(ed.edge, filter, pt) != null) {
				walls.add(ed.edge);
			}
		}
		return new SeekCurve(curve, new WallSlider(pt, filter, walls), filter);
	}

	/** Quadratic Bezier curve from start to end with one control point. */
	public static Spline3D.Quadratic newCurve(Point3d start, Point3d ctrl, Point3d end) {
		return new Spline3D.Quadratic(start, ctrl, end);
	}

	/** Cubic Bezier curve from start to end with two control points. */
	public static Spline3D.Cubic newCurve(Point3d start, Point3d c1, Point3d c2, Point3d end) {
		return new Spline3D.Cubic(start, c1, c2, end);
	}

	/**
	 * Normalizes v in place.
	 * @return the former length of v; 0 (and v set to zero) when that length is <= eps
	 */
	public static double safeNormalize(Vector3d v, double eps) {
		final double len = v.length();
		// With eps 0 a zero vector still lands here, so it is never divided by zero into NaN.
		if (len <= eps) {
			v.set(0, 0, 0);
			return 0.0;
		}
		v.scale(1.0 / len);
		return len;
	}

	/** @return true when no component of v is NaN or infinite */
	public static boolean isValid(Vector3d v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	private static boolean isVertical(Plane3d p) {
		// Tested against the normal's length, so scaling the plane's coefficients does not change
		// the answer.
		return Math.abs(p.z) <= 1e-12 * Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
	}

	/**
	 * Sets out to in with z changed so that it runs along the plane (x and y kept).
	 * A vertical plane gives the zero vector.
	 * @return out
	 */
	public static Vector3d projectAlongZ(Vector3d out, Plane3d p, Vector3d in, boolean normalize) {
		if (isVertical(p)) {
			out.set(0, 0, 0);
			return out;
		}
		// A direction on plane ax+by+cz+w=0 has ax+by+cz=0. For example, normal (0,-1,2) and in
		// (0,2,0) give z = -(-2)/2 = 1.
		out.set(in.x, in.y, -(p.x * in.x + p.y * in.y) / p.z);
		if (normalize) {
			safeNormalize(out, 1e-12);
		}
		return out;
	}

	/** @return a new vector: v with z changed so that it runs along the plane */
	public static Vector3d projectAlongZ(Plane3d p, Vector3d v) {
		return projectAlongZ(new Vector3d(), p, v, false);
	}

	/** Changes z of v in place so that it runs along the plane. @return v */
	public static Vector3d projectAlongZEq(Plane3d p, Vector3d v) {
		return projectAlongZ(v, p, v, false);
	}

	/**
	 * Sets out to in moved along z onto the plane (in unchanged for a vertical plane).
	 * @return out
	 */
	public static Point3d projectAlongZ(Point3d out, Point3d in, Plane3d p) {
		// Same as above, with w for a point. For example, plane (0,-0.5,1,-1) and point (0,2,?)
		// give z = -(-1-1)/1 = 2.
		final double z = isVertical(p) ? in.z : -(p.x * in.x + p.y * in.y + p.w) / p.z;
		out.set(in.x, in.y, z);
		return out;
	}

	/**
	 * Orthogonal projection of v onto the plane's direction space.
	 * @return a new vector, or null when v is (nearly) perpendicular to the plane
	 */
	public static Vector3d project(Vector3d v, thunderheadeng.geometry.Plane3d plane, boolean normalize) {
		final Vector3d n = plane.getNormal();
		final double nn = n.dot(n);
		// A zero normal has no direction to remove.
		if (nn == 0.0) {
			return null;
		}
		final Vector3d rtn = new Vector3d(n);
		// Subtracts the part of v along n; dividing by n.n means n need not be unit length.
		rtn.scale(-v.dot(n) / nn);
		rtn.add(v);
		// A remainder tiny next to v means v runs along the normal. A zero v also ends here, since
		// 0 <= 0.
		if (rtn.length() <= 1e-9 * v.length()) {
			return null;
		}
		if (normalize) {
			rtn.normalize();
		}
		return rtn;
	}

	/** {@link #getWallNorm(WingedEdge, Predicate, Point3d)} knowing only the edge's own tris. */
	public static Pair<Vector3d,Point3d> getWallNorm(WingedEdge we, Point3d pt) {
		return getWallNorm(we, null, pt);
	}

	/**
	 * The wall normal (unit, xy only) facing the agent at pt, and the nearest point of the wall to pt (in xy).
	 * The normal runs from that nearest point to pt; when pt lies on the wall it is the edge's normal
	 * pointing to its only tri, or else to the tri the filter lets one enter while refusing the other.
	 * @param filter may be null
	 * @return null when the side the agent is on cannot be told
	 */
	public static Pair<Vector3d,Point3d> getWallNorm(WingedEdge we, Predicate<PathChange> filter, Point3d pt) {
		final Point3d a = we.p1();
		final Point3d b = we.p2();
		final double ex = b.x - a.x;
		final double ey = b.y - a.y;
		final Point3d near = new Point3d();
		Inter.lineSegPoint(near, a, b, Inter2D.nearestTOnLineSeg(pt.x, pt.y, a.x, a.y, b.x, b.y));
		// Only xy is used, so walls are measured in plan and slopes do not change the distance.
		final Vector3d n = new Vector3d(pt.x - near.x, pt.y - near.y, 0.0);
		if (n.length() <= ON_WALL_EPS) {
			// A zero-length edge has no direction to turn into a normal.
			if (ex == 0.0 && ey == 0.0) {
				return null;
			}
			// on the wall: the tri side (t1 lies left of p1->p2)
			Tri side = null;
			if (we.t2 == null) {
				side = we.t1;
			} else if (we.t1 == null) {
				side = we.t2;
			} else if (filter != null) {
				final boolean in1 = filter.test(new PathChange(we.t1, we));
				final boolean in2 = filter.test(new PathChange(we.t2, we));
				// If both tris are allowed or both refused, the side is unknown.
				side = in1 == in2 ? null : in1 ? we.t1 : we.t2;
			}
			if (side == null) {
				return null;
			}
			if (side == we.t1) {
				// (ex,ey) turned 90 degrees counter-clockwise points left, toward t1. For example,
				// edge (1,0) gives (0,1).
				n.set(-ey, ex, 0.0);
			} else {
				n.set(ey, -ex, 0.0);
			}
		}
		// n is nonzero here: either longer than ON_WALL_EPS, or built from an edge of nonzero
		// length.
		n.normalize();
		return new Pair<>(n, near);
	}

	/**
	 * Slides vel along the walls of the wall slider.
	 * @param unitVector return a unit vector
	 * @param onTri move the result along z into the plane of the agent's tri
	 * @return the changed direction, or null when no wall changes vel
	 */
	public static Vector3d getSlideDir(OccAgent oa, Vector3d vel, WallSlider ws, boolean unitVector, boolean onTri) {
		final Vector3d rtn = ws.slide(vel, false);
		// Exact comparison, so any change made by the slider counts.
		if (rtn.equals(vel)) {
			return null;
		}
		if (onTri) {
			// Sliding can leave z off the floor's slope; this puts the direction back into the
			// tri's plane.
			projectAlongZEq(oa.getOcc().tri.plane, rtn);
		}
		if (unitVector) {
			safeNormalize(rtn, 1e-9);
		}
		return rtn;
	}

	/** @return the edge between two adjacent tris, or null if they share none */
	public static WingedEdge getSharedEdge(Tri t1, Tri t2) {
		for (WingedEdgeUse eu : t1.eu) {
			// A tri is never its own neighbour, so t1 == t2 gives null.
			if (eu != null && t1 != t2 && (eu.wedge.t1 == t2 || eu.wedge.t2 == t2)) {
				return eu.wedge;
			}
		}
		return null;
	}

	/** @return rise over run of a plane with the given normal (infinite for vertical planes) */
	public static double getSlope(Vector3d normal) {
		// For example, normal (0,-1,2) gives 1/2 = 0.5. A zero z gives infinity.
		return Math.sqrt(normal.x * normal.x + normal.y * normal.y) / Math.abs(normal.z);
	}

	/** @return the area of the triangle abc */
	public static double triArea(Point3d a, Point3d b, Point3d c) {
		return 0.5 * Inter.cross(Inter.vector(a, b), Inter.vector(a, c)).length();
	}

	/** @return the centroid of the triangle abc */
	public static Point3d triCenter(Point3d a, Point3d b, Point3d c) {
		return new Point3d((a.x + b.x + c.x) / 3.0, (a.y + b.y + c.y) / 3.0, (a.z + b.z + c.z) / 3.0);
	}

	/** @return the unit normal of the triangle abc, +z when counter-clockwise seen from above (zero if degenerate) */
	public static Vector3d triNormal(Point3d a, Point3d b, Point3d c) {
		final Vector3d n = Inter.cross(Inter.vector(a, b), Inter.vector(a, c));
		// With eps 0, only an exactly zero cross product gives the zero vector.
		safeNormalize(n, 0.0);
		return n;
	}

}
