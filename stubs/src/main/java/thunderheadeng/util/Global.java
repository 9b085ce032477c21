/* Stand-in for thunderheadeng.util.Global (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.text.DecimalFormat;

import org.jscience.physics.units.Unit;

/** Formatting helpers. */
public final class Global {
	private Global() {
	}

	/** The value (up to 3 decimals) followed by the unit's symbol, e.g. "0.25 m". */
	public static String format(double value, Unit unit) {
		return new DecimalFormat("0.###").format(value) + " " + unit;
	}
}
