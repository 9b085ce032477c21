/* Stand-in for thunderheadeng.delaunay.GeomTests (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.delaunay;

import java.math.BigDecimal;

/** Robust geometric predicates. */
public final class GeomTests {
	/** Shewchuk's error bound for the plain double evaluation of orient2d: (3 + 16 e) e, e = 2^-53. */
	private static final double CCW_ERRBOUND = (3.0 + 16.0 * 0x1p-53) * 0x1p-53;

	private GeomTests() {
	}

	/**
	 * (b - a) x (c - a): positive when a, b, c turn counter-clockwise, negative when clockwise,
	 * exactly 0 when collinear. The sign (and zero) is exact: a double evaluation is used when
	 * its error bound proves the sign, else the determinant is computed exactly.
	 */
	public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy) {
		double detLeft = (ax - cx) * (by - cy);
		double detRight = (ay - cy) * (bx - cx);
		double det = detLeft - detRight;
		double detSum;
		if (detLeft > 0) {
			if (detRight <= 0)
				return det;
			detSum = detLeft + detRight;
		} else if (detLeft < 0) {
			if (detRight >= 0)
				return det;
			detSum = -detLeft - detRight;
		} else {
			return det;
		}
		if (Math.abs(det) >= CCW_ERRBOUND * detSum)
			return det;
		if (!Double.isFinite(ax) || !Double.isFinite(ay) || !Double.isFinite(bx) || !Double.isFinite(by)
				|| !Double.isFinite(cx) || !Double.isFinite(cy))
			return det;
		return exact(ax, ay, bx, by, cx, cy);
	}

	private static double exact(double ax, double ay, double bx, double by, double cx, double cy) {
		BigDecimal acx = new BigDecimal(ax).subtract(new BigDecimal(cx));
		BigDecimal bcy = new BigDecimal(by).subtract(new BigDecimal(cy));
		BigDecimal acy = new BigDecimal(ay).subtract(new BigDecimal(cy));
		BigDecimal bcx = new BigDecimal(bx).subtract(new BigDecimal(cx));
		BigDecimal d = acx.multiply(bcy).subtract(acy.multiply(bcx));
		int sign = d.signum();
		if (sign == 0)
			return 0.0;
		double v = d.doubleValue();
		// Keep the exact sign even if the value underflows.
		return v != 0.0 ? v : sign * Double.MIN_VALUE;
	}
}
