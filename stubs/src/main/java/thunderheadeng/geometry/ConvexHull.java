/* Stand-in for thunderheadeng.geometry.ConvexHull (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * A convex region bounded by planes: a point is inside when {@code plane.dot(p) <= 0} for every
 * plane (the convention data2/OccLocator uses for floor planes). No planes: all of space.
 */
public class ConvexHull implements ITest<AABox> {
	private final Plane3d[] d_planes;

	public ConvexHull(Plane3d[] planes) {
		d_planes = planes.clone();
	}

	public boolean contains(Point3d p) {
		for (Plane3d pl : d_planes)
			if (pl.dot(p) > 0)
				return false;
		return true;
	}

	/** INSIDE when all box corners are inside, OUTSIDE when all lie beyond one plane, else INTERSECTS. */
	@Override
	public Containment test(AABox b) {
		if (!b.isValid())
			return Containment.OUTSIDE;
		Point3d p = new Point3d();
		boolean all = true;
		for (Plane3d pl : d_planes) {
			int in = 0;
			for (int i = 0; i < 8; i++) {
				p.set((i & 1) == 0 ? b.getMinX() : b.getMaxX(),
						(i & 2) == 0 ? b.getMinY() : b.getMaxY(),
						(i & 4) == 0 ? b.getMinZ() : b.getMaxZ());
				if (pl.dot(p) <= 0)
					in++;
			}
			if (in == 0)
				return Containment.OUTSIDE;
			if (in < 8)
				all = false;
		}
		return all ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
