/* Stand-in for org.jscience.physics.units.Converter (JScience 3, not available): a small replacement written from the callers in inferno.*. */
package org.jscience.physics.units;

import java.io.Serializable;

/** Converts values between two compatible units (a linear factor). */
public class Converter implements Serializable {
	static final long serialVersionUID = 1L;

	private final double d_factor;

	Converter(double factor) {
		d_factor = factor;
	}

	public double convert(double x) {
		return x * d_factor;
	}
}
