/* Stand-in for thunderheadeng.units.ConstantUnitSrc (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** An {@link IUnitSrc} that always gives the same unit. */
public class ConstantUnitSrc implements IUnitSrc, Serializable {
	static final long serialVersionUID = 1L;

	private final Unit d_unit;

	public ConstantUnitSrc(Unit unit) {
		d_unit = unit;
	}

	@Override
	public Unit getUnit() {
		return d_unit;
	}
}
