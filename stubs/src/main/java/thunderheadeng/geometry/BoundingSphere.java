/* Stand-in for thunderheadeng.geometry.BoundingSphere (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** A ball as a search region for boxes (inclusive). */
public class BoundingSphere implements ITest<AABox> {
	private final Point3d d_center;
	private final double d_radius;

	public BoundingSphere(Point3d center, double radius) {
		d_center = new Point3d(center);
		d_radius = radius;
	}

	/** INSIDE when the whole box is in the ball, OUTSIDE when they share no point, else INTERSECTS. */
	@Override
	public Containment test(AABox b) {
		if (!b.isValid() || d_radius < 0)
			return Containment.OUTSIDE;
		double rsq = d_radius * d_radius;
		double near = 0, far = 0;
		double[] c = { d_center.x, d_center.y, d_center.z };
		double[] lo = { b.getMinX(), b.getMinY(), b.getMinZ() };
		double[] hi = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		for (int i = 0; i < 3; i++) {
			if (c[i] < lo[i])
				near += (lo[i] - c[i]) * (lo[i] - c[i]);
			else if (c[i] > hi[i])
				near += (c[i] - hi[i]) * (c[i] - hi[i]);
			double d = Math.max(Math.abs(c[i] - lo[i]), Math.abs(hi[i] - c[i]));
			far += d * d;
		}
		if (near > rsq)
			return Containment.OUTSIDE;
		return far <= rsq ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
