/* Stand-in for org.jscience.physics.units.Unit (JScience 3, not available): a small replacement written from the callers in inferno.* and merlin stand-ins. */
package org.jscience.physics.units;

import java.io.Serializable;

/**
 * A unit of measure: its symbol, the system unit of its dimension and the factor from this unit to
 * that system unit (value in system unit = value in this unit * factor).
 */
public class Unit implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_symbol;
	private final Unit d_system;
	private final double d_factor;

	/** A system unit. */
	Unit(String symbol) {
		d_symbol = symbol;
		d_system = null;
		d_factor = 1.0;
	}

	/** A unit worth factor system units. */
	Unit(String symbol, Unit system, double factor) {
		d_symbol = symbol;
		d_system = system.getSystemUnit();
		d_factor = factor * system.d_factor;
	}

	/** The system (SI) unit of this unit's dimension. */
	public Unit getSystemUnit() {
		return d_system == null ? this : d_system;
	}

	/** Whether values in this unit can be converted to that unit (same dimension). */
	public boolean isCompatible(Unit that) {
		return getSystemUnit().d_symbol.equals(that.getSystemUnit().d_symbol);
	}

	/** The converter from values in this unit to values in that unit. */
	public Converter getConverterTo(Unit that) throws ConversionException {
		if (!isCompatible(that)) {
			throw new ConversionException(this + " is not compatible with " + that);
		}
		return new Converter(d_factor / that.d_factor);
	}

	/** The symbol, e.g. "m". */
	@Override
	public String toString() {
		return d_symbol;
	}
}
