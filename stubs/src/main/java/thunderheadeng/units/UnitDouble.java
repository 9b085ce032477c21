/* Stand-in for thunderheadeng.units.UnitDouble (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** Unit conversion of plain values. */
public final class UnitDouble {
	private UnitDouble() {
	}

	/** The value, given in unit from, expressed in unit to (ConversionException if incompatible). */
	public static double convert(double value, Unit from, Unit to) {
		return from.getConverterTo(to).convert(value);
	}
}
