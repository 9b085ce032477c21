/* Stand-in for thunderheadeng.geometry.Util (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Small geometry helpers: clamping, unit conversion, matrices. */
public final class Util {
	private static final double METERS_PER_FOOT = 0.3048;
	private static final double METERS_PER_INCH = 0.0254;

	private Util() {
	}

	/** t limited to [lo, hi]. */
	public static double clampT(double t, double lo, double hi) {
		return t < lo ? lo : (t > hi ? hi : t);
	}

	/** Every value of ts limited to [lo, hi], in place. */
	public static void clampTs(double[] ts, double lo, double hi) {
		for (int i = 0; i < ts.length; i++)
			ts[i] = clampT(ts[i], lo, hi);
	}

	public static double feetToMeters(double feet) {
		return feet * METERS_PER_FOOT;
	}

	public static double inchesToMeters(double inches) {
		return inches * METERS_PER_INCH;
	}

	/** A new matrix translating by (x, y, z). */
	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}
}
