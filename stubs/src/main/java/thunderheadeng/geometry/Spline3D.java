/* Stand-in for thunderheadeng.geometry.Spline3D (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A Bezier curve from P1 (t=0) to P2 (t=1) with control points C1, C2:
 * {@link Quadratic} has one control point (C1 == C2), {@link Cubic} two.
 */
public abstract class Spline3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	/** 5-point Gauss-Legendre nodes and weights on [-1, 1]. */
	private static final double[] GL_X = { -0.9061798459386640, -0.5384693101056831, 0.0,
			0.5384693101056831, 0.9061798459386640 };
	private static final double[] GL_W = { 0.2369268850561891, 0.4786286704993665, 0.5688888888888889,
			0.4786286704993665, 0.2369268850561891 };
	private static final int LENGTH_PIECES = 16;
	private static final double LINEAR_EPS = 1e-9;

	protected final Point3d d_p1;
	protected final Point3d d_p2;

	protected Spline3D(Point3d p1, Point3d p2) {
		d_p1 = new Point3d(p1);
		d_p2 = new Point3d(p2);
	}

	public Point3d getP1() {
		return d_p1;
	}

	public Point3d getP2() {
		return d_p2;
	}

	public abstract Point3d getC1();

	public abstract Point3d getC2();

	/** Arc length by Gauss-Legendre quadrature of |tangent| over equal pieces of [0,1]. */
	@Override
	public double length() {
		double sum = 0;
		double h = 1.0 / LENGTH_PIECES;
		for (int k = 0; k < LENGTH_PIECES; k++) {
			double mid = (k + 0.5) * h;
			for (int i = 0; i < GL_X.length; i++)
				sum += GL_W[i] * 0.5 * h * getTangent(mid + 0.5 * h * GL_X[i]).length();
		}
		return sum;
	}

	/** True when the control points lie on the line through P1 and P2 (the curve is straight). */
	@Override
	public boolean isLinear() {
		return onLine(getC1()) && onLine(getC2());
	}

	private boolean onLine(Point3d c) {
		Vector3d d = Util3D.vector(d_p1, d_p2);
		Vector3d w = Util3D.vector(d_p1, c);
		double scale = Math.max(d.length(), w.length());
		if (scale == 0)
			return true;
		double lenSq = d.lengthSquared();
		if (lenSq == 0)
			return w.length() <= LINEAR_EPS * scale;
		Vector3d x = Util3D.cross(d, w);
		return x.length() / Math.sqrt(lenSq) <= LINEAR_EPS * scale;
	}

	/** Quadratic Bezier P1, C, P2. */
	public static class Quadratic extends Spline3D {
		private static final long serialVersionUID = 1L;
		private final Point3d d_c;

		public Quadratic(Point3d p1, Point3d c, Point3d p2) {
			super(p1, p2);
			d_c = new Point3d(c);
		}

		/** The control point. */
		@Override
		public Point3d getC1() {
			return d_c;
		}

		/** The control point (the same as {@link #getC1()}). */
		@Override
		public Point3d getC2() {
			return d_c;
		}

		@Override
		public Point3d get(double t) {
			double s = 1 - t;
			double a = s * s, b = 2 * s * t, c = t * t;
			return new Point3d(a * d_p1.x + b * d_c.x + c * d_p2.x,
					a * d_p1.y + b * d_c.y + c * d_p2.y,
					a * d_p1.z + b * d_c.z + c * d_p2.z);
		}

		@Override
		public Vector3d getTangent(double t) {
			double s = 1 - t;
			return new Vector3d(2 * (s * (d_c.x - d_p1.x) + t * (d_p2.x - d_c.x)),
					2 * (s * (d_c.y - d_p1.y) + t * (d_p2.y - d_c.y)),
					2 * (s * (d_c.z - d_p1.z) + t * (d_p2.z - d_c.z)));
		}

		@Override
		public String toString() {
			return "Spline3D.Quadratic[" + d_p1 + ", " + d_c + ", " + d_p2 + "]";
		}
	}

	/** Cubic Bezier P1, C1, C2, P2. */
	public static class Cubic extends Spline3D {
		private static final long serialVersionUID = 1L;
		private final Point3d d_c1;
		private final Point3d d_c2;

		public Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2) {
			super(p1, p2);
			d_c1 = new Point3d(c1);
			d_c2 = new Point3d(c2);
		}

		@Override
		public Point3d getC1() {
			return d_c1;
		}

		@Override
		public Point3d getC2() {
			return d_c2;
		}

		@Override
		public Point3d get(double t) {
			double s = 1 - t;
			double a = s * s * s, b = 3 * s * s * t, c = 3 * s * t * t, d = t * t * t;
			return new Point3d(a * d_p1.x + b * d_c1.x + c * d_c2.x + d * d_p2.x,
					a * d_p1.y + b * d_c1.y + c * d_c2.y + d * d_p2.y,
					a * d_p1.z + b * d_c1.z + c * d_c2.z + d * d_p2.z);
		}

		@Override
		public Vector3d getTangent(double t) {
			double s = 1 - t;
			double a = 3 * s * s, b = 6 * s * t, c = 3 * t * t;
			return new Vector3d(a * (d_c1.x - d_p1.x) + b * (d_c2.x - d_c1.x) + c * (d_p2.x - d_c2.x),
					a * (d_c1.y - d_p1.y) + b * (d_c2.y - d_c1.y) + c * (d_p2.y - d_c2.y),
					a * (d_c1.z - d_p1.z) + b * (d_c2.z - d_c1.z) + c * (d_p2.z - d_c2.z));
		}

		@Override
		public String toString() {
			return "Spline3D.Cubic[" + d_p1 + ", " + d_c1 + ", " + d_c2 + ", " + d_p2 + "]";
		}
	}
}
