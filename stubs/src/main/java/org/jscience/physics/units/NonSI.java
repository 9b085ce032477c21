/* Stand-in for org.jscience.physics.units.NonSI (JScience 3, not available): a small replacement written from the callers in inferno.*. */
package org.jscience.physics.units;

/** Units outside the SI. */
public final class NonSI {
	private NonSI() {
	}

	/** Plane angle: pi/180 radian. */
	public static final Unit DEGREE_ANGLE = new Unit("\u00b0", SI.RADIAN, Math.PI / 180.0);
}
