package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Restricts a movement direction at a collision point so it slides along walls instead of into
 * them. Walls whose filtered reference point matches within 1e-06 on each axis share one pair of
 * allowed slide vectors.
 */
public class WallSlider implements Serializable {
	static final long serialVersionUID = 1L;
	private final Point3d d_point; // where colliding at
	private final Predicate<PathChange> d_filter; // used to decide which diverge walls to include
	private final Collection<WingedEdge> d_slideWalls;
	private final Pair<Vector2d,Vector2d>[] d_vecs;

	public WallSlider(Point3d pt, Predicate<PathChange> filter, WingedEdge... slideWalls) {
		this(pt, filter, Arrays.asList(slideWalls));
	}

	public WallSlider(Point3d pt, Predicate<PathChange> filter, Collection<WingedEdge> slideWalls) {
		d_point = pt;
		d_filter = filter;
		d_slideWalls = slideWalls;
		// The tolerant comparator makes points within 1e-06 on every axis one key. Iteration
		// order, by x then y then z, is the order slide() applies the pairs.
		Map<Point3d,Pair<Vector2d,Vector2d>> wallVecs = new TreeMap<>(Point3dComp.INSTANCE);
		Vector2d n1 = new Vector2d();
		Vector2d n2 = new Vector2d();
		Vector2d n = new Vector2d();
		for (WingedEdge we : slideWalls) {
			Pair<Vector3d,Point3d> dvn = Util.getWallNorm(we, filter, pt);
			n.set(dvn.v1.x, dvn.v1.y);
			// n1 is the wall normal turned a quarter turn and made unit length, and n2 is its
			// opposite. For example, n=(0,2) gives n1=(1,0) and n2=(-1,0).
			n1.set(n.y, -n.x);
			n1.normalize();
			n2.set(-n1.x, -n1.y);
			// add n1 and n2 to walls and assemble dfadrestricted points
			final Pair<Vector2d, Vector2d> dfadVecs = wallVecs.get(dvn.v2);
			if (dfadVecs == null) {
				// add both
				Pair<Vector2d,Vector2d> nn = new Pair<>(
					new Vector2d(n1), // slide cw
					new Vector2d(n2)  // or slide ccw
				);
				wallVecs.put(dvn.v2, nn);
			} else {
				// use the slide compatible with existing one(s)
				int updateCount = 0;
				// A later wall at the same point replaces each stored vector that points against
				// its normal with its own tangent of the same orientation. The pair then stays
				// compatible with every wall there.
				if (theUtil.lt0(dfadVecs.v1.dot(n), 1e-06)) {
					// existing vec points against the wall normal, replace it
					dfadVecs.v1.set(n1);
					++updateCount;
				}
				if (theUtil.lt0(dfadVecs.v2.dot(n), 1e-06)) {
					// existing vec points against the wall normal, replace it
					dfadVecs.v2.set(n2);
					++updateCount;
				}
			}
		}
		d_vecs = theUtil.toArray(wallVecs.values(), Pair.class);
	}

	/**
	 * @param filter
	 * @return new instance using only walls passing filter
	 */
	public WallSlider tweak(final Predicate<WingedEdge> filter) {
		// Keeps the collision point and path filter, so the remaining walls get the same normals
		// recomputed.
		final Collection<WingedEdge> slide = d_slideWalls.stream().filter(filter).collect(Collectors.toList());
		return new WallSlider(d_point, d_filter, slide);
	}

	public Vector3d slide(Vector3d dir, boolean unitVector) {
		return slide(dir, unitVector, new Vector3d());
	}

	private static double dot2d(final Tuple3d v1, final Tuple3d v2) {
		return (v1.x * v2.x) + (v1.y * v2.y);
	}

	public Vector3d slide(Vector3d dir, boolean unitVector, Vector3d rtn) {
		// With no walls the direction passes through unchanged, normalized only on request.
		if (0 == d_vecs.length) {
			rtn.set(dir);
			if (unitVector) {
				Util.safeNormalize(rtn, 1e-09);
			}
			return rtn;
		}
		final Vector3d origDir = dir;
		final Vector2d dir2d = new Vector2d(dir.x, dir.y);
		// find walls that lead away from allowed dir
		for(Pair<Vector2d,Vector2d> dfadRestricted : d_vecs) {
			final Vector2d dfad1 = dfadRestricted.v1;
			final Vector2d dfad2 = dfadRestricted.v2;
			// cross products of the current direction with each slide vector
			final double cross1 = Util2D.cross(dfad1, dir2d);
			final double cross2 = Util2D.cross(dir2d, dfad2);
			// Both cross products must be non-negative within 1e-06 for dir to be kept unchanged.
			if (theUtil.ge0(cross1, 1e-06) && theUtil.ge0(cross2, 1e-06)) {
				// dir lies between the slide vectors, keep it
				rtn.set(dir);
				dir = rtn;
			} else {
				// v1, v2, or both point counter to this dir modify and compare
				final double dot1 = dir2d.dot(dfad1);
				final double dot2 = dir2d.dot(dfad2);
				// FUTURE: should the tolerance be zero?
				if (theUtil.eq(dot1, dot2, 1e-06)) {
					rtn.set(GeomConstants.VEC3D_ZERO);
					dir = rtn;
				} else if (dot1 >= dot2) {
					// a smaller dot product means less alignment and we want to push it toward the "most aligned direction
					// (or difference is small and then it doesn't really matter)
					rtn.set(dfad1.x, dfad1.y, 0.0);
					// Slide vectors are unit length, so scaling by the dot product projects dir
					// onto them. For example, dir=(3,4) against (1,0) gives (3,0,0). z is always
					// dropped here.
					if (!unitVector) {rtn.scale(dot1);}
					dir = rtn;
				} else {
					rtn.set(dfad2.x, dfad2.y, 0.0);
					if (!unitVector) {rtn.scale(dot2);}
					dir = rtn;
				}
			}
			// rinse repeat for remaining walls
			dir2d.set(dir.x, dir.y);
		}
		final double dotOrigDirToSlidDir = dot2d(origDir, dir);
		// A result opposing the original direction becomes zero. This is a new vector, not rtn.
		if (dotOrigDirToSlidDir < 0) {
			return new Vector3d(0.0,0.0,0.0);
		}
		return dir;
	}

	private static class Point3dComp implements Comparator<Point3d> {
		public static final Point3dComp INSTANCE = new Point3dComp();

		@Override
		public int compare(Point3d pt1, Point3d pt2) {
			int rtn = theUtil.compare(pt1.x, pt2.x, 1e-06);
			if (0 == rtn) {
				rtn = theUtil.compare(pt1.y, pt2.y, 1e-06);
				if (0 == rtn) {
					rtn = theUtil.compare(pt1.z, pt2.z, 1e-06);
				}
			}
			return rtn;
		}
	}
}
