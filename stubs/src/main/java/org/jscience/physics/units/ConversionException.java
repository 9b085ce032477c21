/* Stand-in for org.jscience.physics.units.ConversionException (JScience 3, not available): a small replacement written from the callers in inferno.*. */
package org.jscience.physics.units;

/** Thrown when converting between units of different dimensions. */
public class ConversionException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}
}
