/* Stand-in for org.jscience.physics.units.SI (JScience 3, not available): a small replacement written from the callers in inferno.* and merlin stand-ins. */
package org.jscience.physics.units;

/** SI units. */
public final class SI {
	private SI() {
	}

	/** Length. */
	public static final Unit METER = new Unit("m");

	/** Plane angle. */
	public static final Unit RADIAN = new Unit("rad");
}
